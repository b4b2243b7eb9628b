/*
 * A code issued to a user within an organization, with the times it was created, used and expired.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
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
 * createdAt defaults to construction time, while usedAt and expiredAt stay null until set, so null
 * means not yet used or not yet expired. user and organization load lazily.
 */
@Entity
@Table(name = "license_code")
class LicenseCode(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "code")
    var code: String,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    var user: User,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id")
    var organization: Organization,

    @Column(name = "created_at")
    var createdAt: DateTime = DateTime.now(),

    @Column(name = "used_at")
    var usedAt: DateTime? = null,

    @Column(name = "expired_at")
    var expiredAt: DateTime? = null,
)
