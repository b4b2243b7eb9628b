/*
 * Stand-in for Spring Security's SAML 2.0 service-provider type of the same name, which is not
 * served here (neither is OpenSAML): an authentication made from a checked SAML response.
 */
package org.springframework.security.saml2.provider.service.authentication

import org.springframework.security.authentication.AbstractAuthenticationToken
import org.springframework.security.core.GrantedAuthority

class Saml2Authentication(
    private val principal: Saml2AuthenticatedPrincipal,
    private val saml2Response: String,
    authorities: Collection<GrantedAuthority>
) : AbstractAuthenticationToken(authorities) {
    init {
        isAuthenticated = true
    }

    override fun getPrincipal(): Any = principal

    override fun getCredentials(): Any = saml2Response
}
