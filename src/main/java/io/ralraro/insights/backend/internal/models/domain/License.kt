/*
 * A licence an organization grants to one licensee for a date range; it can be revoked, and it
 * records who revoked it.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.license.core.UserType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes
import org.joda.time.DateTime
import java.util.UUID

/**
 * The id is a random UUID stored as VARCHAR text. organization and revokedBy load lazily.
 */
@Entity
@Table(name = "license")
class License(
    @Id
    @Column(name = "id")
    @JdbcTypeCode(SqlTypes.VARCHAR)
    var id: UUID = UUID.randomUUID(),

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id")
    var organization: Organization,

    @Column(name = "licensee")
    var licensee: String,

    @Enumerated(EnumType.STRING)
    @Column(name = "user_type")
    var userType: UserType,

    @Column(name = "start_date")
    var startDate: DateTime,

    @Column(name = "end_date")
    var endDate: DateTime,

    @Column(name = "revoked_at")
    var revokedAt: DateTime? = null,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "revoked_by")
    var revokedBy: User? = null,
) {
    /**
     * True once revokedAt is set, whatever the dates, or once endDate lies before the current
     * instant. startDate is not checked, so a licence whose start is still ahead returns false.
     */
    fun expiredOrRevoked(): Boolean = revokedAt != null || endDate.isBeforeNow
}
