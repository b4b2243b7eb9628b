/*
 * Stand-in for a SAML identity provider and the service provider's assertion check, neither of
 * which can be had here. A POST to the program's SAML login path, /login/saml2/sso/{registrationId},
 * with the signed-in email as form field NameID and any other form fields as attributes, becomes a
 * Saml2Authentication handed to the program's success handler, as the real library does once an
 * assertion has been checked. It checks no signature: it only lets the project's own handler run.
 */
package io.ralraro.insights.stubs.saml2

import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.web.filter.OncePerRequestFilter

class SamlIdentityProviderStandIn(private val successHandler: AuthenticationSuccessHandler) : OncePerRequestFilter() {
    override fun shouldNotFilter(request: HttpServletRequest): Boolean =
        request.method != "POST" || !request.requestURI.removePrefix(request.contextPath).startsWith("/login/saml2/sso/")

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        val nameId = request.getParameter("NameID")
        val attributes = request.parameterMap.filterKeys { it != "NameID" }.mapValues { it.value.toList<Any>() }
        val principal = object : Saml2AuthenticatedPrincipal {
            override fun getName(): String? = nameId
            override val attributes = attributes
        }
        successHandler.onAuthenticationSuccess(request, response, Saml2Authentication(principal, "", emptyList()))
    }
}
