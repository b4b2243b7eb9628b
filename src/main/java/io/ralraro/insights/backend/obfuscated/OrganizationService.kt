/*
 * Finds organizations by email domain or by id and attaches users to an organization. Each lookup
 * throws NotFoundException when nothing matches instead of returning null.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import kotlin.jvm.optionals.getOrNull

@Service
@Qualifier("ralraro.OrganizationService")
class OrganizationService(
    private val organizationRepository: OrganizationRepository,
    private val userRepository: UserRepository
) {
    // The organization that owns the email domain and has single sign-on enabled.
    @Transactional(readOnly = true)
    fun findOrganizationByDomain(domain: String): Organization =
        organizationRepository.findByEmailDomain(domain) ?: throw NotFoundException("No organization with SSO found for domain: $domain")

    /**
     * Replaces whatever organization the user had before. The caller gets back the instance that
     * save returns, which is the one to keep using.
     */
    @Transactional
    fun addUserToOrganization(user: User, organization: Organization): User {
        user.organization = organization
        return userRepository.save(user)
    }

    /**
     * toOrgInfo runs inside the read-only transaction, so whatever it reads from the entity is
     * loaded while the persistence context is open.
     */
    @Transactional(readOnly = true)
    fun getOrgInfo(orgId: String): OrgInfo =
        organizationRepository.findById(orgId).getOrNull()?.toOrgInfo() ?: throw NotFoundException("Organization not found: $orgId")
}
