/*
 * An organization's purchased licence terms: a period, a seat count, a daily CI run limit, a
 * threshold percentage and a set of email addresses.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.StringCollectionConverter
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import org.joda.time.DateTime

/**
 * emails is kept in a json column through StringCollectionConverter and defaults to an empty list.
 * The link to Organization is many-to-one, so one organization may have several configs.
 */
@Entity
@Table(name = "org_license_config")
class OrgLicenseConfig(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id")
    var organization: Organization,

    @Column(name = "start_date")
    var startDate: DateTime,

    @Column(name = "end_date")
    var endDate: DateTime,

    @Column(name = "purchased_seat_count")
    var purchasedSeatCount: Int,

    @Column(name = "ci_daily_run_limit")
    var ciDailyRunLimit: Int,

    @Column(name = "threshold_percentage")
    var thresholdPercentage: Int,

    @Convert(converter = StringCollectionConverter::class)
    @Column(name = "emails", columnDefinition = "json")
    var emails: Collection<String> = emptyList(),
)
