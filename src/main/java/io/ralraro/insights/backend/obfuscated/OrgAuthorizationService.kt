/*
 * Answers authorization questions about organizations for the current Spring Security
 * Authentication, and about license headers. Each user check first requires the principal to be
 * InsightsUserDetails and returns false otherwise; the view and config checks then let super
 * admins through. Service account validation parses a license code from the header and looks it up
 * for the organization.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.DEMO_ORG_ID
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.license.core.UserType
import java.util.UUID
import org.springframework.security.core.Authentication
import org.springframework.stereotype.Service

@Service("authenticationService")
class OrgAuthorizationService(val organizationRepository: OrganizationRepository, val licenseRepository: LicenseRepository) {
    fun canViewOrg(authentication: Authentication, orgId: String): Boolean {
        val userDetails = authentication.principal
        if (userDetails !is InsightsUserDetails) return false;

        val user = userDetails.user
        if (user.isSuperAdmin) return true

        // Viewing compares only the user's single organization; a user without one is denied.
        return user.organization?.id == orgId
    }

    fun canSeeOrgConfig(authentication: Authentication, orgId: String): Boolean {
        val userDetails = authentication.principal
        if (userDetails !is InsightsUserDetails) return false;

        val user = userDetails.user
        if (user.isSuperAdmin) return true

        // Config access needs both membership in any of the user's organizations and the ORG_ADMIN
        // role, unlike canViewOrg.
        return user.organizations.any { it.id == orgId } && user.role == Role.ORG_ADMIN
    }

    fun isDemoOrg(orgId: String) : Boolean {
        return orgId == DEMO_ORG_ID
    }

    fun canAdministerOrg(authentication: Authentication, orgId: String): Boolean {
        return canSeeOrgConfig(authentication, orgId)
    }

    fun currentUserIsSameAs(authentication: Authentication, email: String): Boolean {
        val userDetails = authentication.principal
        if (userDetails !is InsightsUserDetails) return false;

        val user = userDetails.user
        return user.email == email
    }

    fun validateServiceAccountLicenseBelongsToOrg(authorizationHeader: String?, orgId: String): Boolean {
        // A matching organization ID skips header parsing and the license lookup entirely.
        if (isServiceAccountOrg(orgId)) return true

        val licenseCode = parseLicenseHeader(authorizationHeader) ?: return false
        val license = licenseRepository.findByOrgIdAndId(orgId, licenseCode) ?: return false
        // Passes only when the license is neither expired nor revoked and has the service account
        // user type.
        return license.expiredOrRevoked().not().and(license.userType == UserType.SERVICE_ACCOUNT)
    }

    private fun isServiceAccountOrg(orgId: String): Boolean {
        return orgId == "6644e71a4e593fdde479d0ef"
    }

    companion object {
        const val SERVICE_ACCOUNT_ORG_ID = "6644e71a4e593fdde479d0ef"

        // Reads the license code from a "License <uuid>" authorization header
        fun parseLicenseHeader(authorizationHeader: String?): UUID? {
            if(authorizationHeader == null) return null
            // The prefix check is case-insensitive, and UUID.fromString accepts either case, so
            // "License 123E4567-E89B-12D3-A456-426614174000" parses; a header without that prefix
            // gives null.
            if (authorizationHeader.lowercase().startsWith("license ").not()) return null
            return try {
                UUID.fromString(authorizationHeader.lowercase().substringAfter("license ").trim())
            } catch (e: Exception) {
                // Any parse failure, such as a malformed code, yields null rather than an
                // exception.
                null
            }
        }
    }
}
