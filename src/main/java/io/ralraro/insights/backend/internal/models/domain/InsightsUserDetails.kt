/*
 * Adapts an authenticated user to Spring Security's UserDetails contract, with the email serving
 * as the username. It also gives a UserProfile view built from the stored id, email, organizations
 * and User record.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import io.ralraro.insights.backend.internal.models.dtos.user.UserProfile
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.userdetails.UserDetails

// Custom UserDetails implementation
class InsightsUserDetails(
    private val id: String,
    private val email: String,
    private val password: String,
    val organizations: List<OrgInfo>,
    val user: User,
    private val authorities: Collection<GrantedAuthority> = emptyList()
) : UserDetails {
    fun getId(): String = id
    fun getEmail(): String = email
    /**
     * isOrgAdmin is true only when the role equals ORG_ADMIN. The role name and primaryOrgId come
     * from the User record, not from the organizations list.
     */
    fun getUserProfile() : UserProfile = UserProfile(
        id = this.id,
        username = this.email,
        organizations = this.organizations,
        role = this.user.role.name,
        primaryOrgId = this.user.orgId,
        isSuperAdmin = this.user.isSuperAdmin,
        isOrgAdmin = this.user.role == Role.ORG_ADMIN
    )

    /**
     * The authorities default to an empty list, so a user built without them has no granted
     * authorities.
     */
    override fun getAuthorities(): Collection<GrantedAuthority> = authorities
    override fun getPassword(): String = password
    override fun getUsername(): String = email
}
