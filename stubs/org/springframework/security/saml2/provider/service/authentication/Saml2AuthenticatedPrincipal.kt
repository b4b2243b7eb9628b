/*
 * Stand-in for Spring Security's SAML 2.0 service-provider type of the same name, which is not
 * served here (neither is OpenSAML): the signed-in user that an identity provider's assertion names.
 */
package org.springframework.security.saml2.provider.service.authentication

import org.springframework.security.core.AuthenticatedPrincipal

interface Saml2AuthenticatedPrincipal : AuthenticatedPrincipal {
    val attributes: Map<String, List<Any>>
}
