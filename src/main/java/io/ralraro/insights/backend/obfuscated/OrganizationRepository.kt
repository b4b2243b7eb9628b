/*
 * Looks up organizations by name, by having SAML single sign-on configs, or by an email domain
 * whose organization has enabled SSO. The SAML query joins ssoConfigs, so DISTINCT returns each
 * organization once even when it has several SAML configs.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Organization
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.OrganizationRepository")
interface OrganizationRepository : CrudRepository<Organization, String> {
    @Query("SELECT o FROM Organization o WHERE o.name = :name")
    fun findByName(@Param("name") name: String): Organization?

    @Query("SELECT DISTINCT o FROM Organization o JOIN FETCH o.ssoConfigs sc WHERE TYPE(sc) = SAMLConfig")
    fun findAllWithSamlSso(): List<Organization>

    /**
     * Compares the domain case-insensitively and matches only when the owning organization has at
     * least one enabled SSO config. DISTINCT collapses the several rows one organization yields
     * when it has more than one enabled config.
     */
    @Query(
        """
        SELECT DISTINCT oed.organization 
        FROM 
            OrganizationEmailDomain oed 
        JOIN 
            oed.organization.ssoConfigs sc 
        WHERE lower(oed.domainName) = lower(:domainName) 
            AND sc.enabled = true
    """
    )
    fun findByEmailDomain(@Param("domainName") domainName: String): Organization?
}
