/*
 * JPA entity for one row of the user table, with defaults for a new user: a random UUID string as
 * id, the current time as last login, PASSWORD authentication and the USER role. The organization
 * is optional, joined through org_id and loaded lazily. The helper methods work out their answers
 * from the role and the organization, and their values are not stored as columns.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import jakarta.persistence.Transient
import org.joda.time.DateTime
import java.util.UUID

/**
 * As a data class, its equals and hashCode cover every constructor field, including the password
 * and the lazily loaded organization.
 */
@Entity
@Table(name = "user")
data class User(
    @Id
    @Column(name = "id")
    var id: String = UUID.randomUUID().toString(),

    @Column(name = "email")
    var email: String,

    @Column(name = "password")
    var password: String,

    @Column(name = "last_login_at")
    var lastLoginAt: DateTime = DateTime.now(),

    @Enumerated(EnumType.STRING)
    @Column(name = "account_authn_type")
    var accountAuthnType: AccountAuthnType = AccountAuthnType.PASSWORD,

    @Enumerated(EnumType.STRING)
    @Column(name = "role")
    var role: Role = Role.USER,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id")
    var organization: Organization? = null
) {
    val organizations: Set<Organization>
        @Transient
        get() {
            // Since each user can only belong to one organization,
            // we convert the single organization to a set if it exists
            return if (organization != null) setOf(organization!!) else setOf()
        }

    val isSuperAdmin: Boolean
        @Transient
        get() = role == Role.SUPER_ADMIN
    
    /**
     * Returns null when the user has no organization; otherwise it reads the id through the lazy
     * association.
     */
    val orgId: String?
        @Transient
        get() = organization?.id

    // Leaves out the password and the lazily loaded organization
    override fun toString(): String {
        return "User(id=$id, email=$email, role=$role, orgId=${organization?.id})"
    }
}
