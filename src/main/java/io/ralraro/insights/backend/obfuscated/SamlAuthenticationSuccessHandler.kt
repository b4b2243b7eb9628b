/*
 * Finishes a SAML login by finding or onboarding the user named in the assertion. It then issues a
 * JWT for the organization matched by the email domain and sets it as the jwt cookie that
 * JwtAuthenticationFilter reads. Finally it redirects to the dashboard with the profile in the
 * query string. Early failures answer with a JSON error body and a status instead of redirecting.
 * The domain lookup runs on every login, but only new users are added to that organization.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.AccountAuthnType
import io.ralraro.insights.backend.internal.models.domain.User
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Lazy
import org.springframework.core.env.Environment
import org.springframework.http.ResponseCookie
import org.springframework.security.core.Authentication
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Duration

@Component("customSamlAuthenticationSuccessHandler")
class SamlAuthenticationSuccessHandler(
    @Lazy private val userService: UserService,
    private val jwtTokenService: JwtTokenService,
    private val objectMapper: ObjectMapper,
    @Value("\${jwt.expiration}")
    var expiration: Long = 0,
    private val environment: Environment,
    private val organizationService: OrganizationService
): AuthenticationSuccessHandler {
    /**
     * Spring runs the user lookup, creation and auth-type update inside one transaction.
     */
    @Transactional
    override fun onAuthenticationSuccess(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authentication: Authentication
    ) {
        if (authentication !is Saml2Authentication) {
            response.apply {
                status = 500
                objectMapper.writeValue(response.writer, mapOf("error" to "Unexpected authentication type"))
            }
            return
        }

        val saml2Principal = authentication.principal as Saml2AuthenticatedPrincipal
        val email = saml2Principal.name
        val attributes = saml2Principal.attributes

        // The principal name serves as the email; without it there is no user to look up, so the
        // handler stops with 400.
        if (email == null) {
            response.apply {
                status = 400
                objectMapper.writeValue(response.writer, mapOf("error" to "Email (NameID) not found in SAML assertion"))
            }
            return
        }

        var user: User? = userService.findUserByEmail(email)
        val emailDomain = email.substringAfter("@")

        val organization = organizationService.findOrganizationByDomain(emailDomain)

        // A new user is created from the SAML attributes and joined to the domain's organization,
        // and any failure stops with 500 and the exception message. An existing password user is
        // switched to SSO, and an existing SSO user is left as is.
        if (user == null) {
            try {
                val ssoUser = userService.createSsoUser(email, attributes)
                user = organizationService.addUserToOrganization(ssoUser, organization)
            } catch (exception: Exception) {
                response.apply {
                    status = 500
                    objectMapper.writeValue(response.writer, mapOf("error" to "Failed to onboard user: ${exception.message}"))
                }
                return
            }
        } else if(user.accountAuthnType == AccountAuthnType.PASSWORD) {
            userService.updateAuthnType(user.email, AccountAuthnType.SSO)
        }

        // The token and the response both list just the one organization found by domain.
        val organizations = listOf(organization)
        val orgInfos = organizations.map { it.toOrgInfo() }
        val token = jwtTokenService.generateToken(subject = user.email, organizations = orgInfos)

        response.apply {
            contentType = "application/json"
            characterEncoding = "UTF-8"
        }

        val responseMap = mapOf(
            "email" to user.email,
            "organizations" to organizations,
        )

        // With the prod profile active, the cookie is Secure and SameSite Strict; otherwise it is
        // not marked Secure and uses SameSite Lax.
        val showSecure = "prod" in environment.activeProfiles
        val jwtCookie = ResponseCookie.from("jwt", token)
            .httpOnly(true)
            .secure(showSecure)
            .path("/")
            .maxAge(Duration.ofSeconds(expiration))
            .sameSite(if(showSecure) "Strict" else "Lax")
            .build()
            .toString()

        // setHeader replaces any Set-Cookie header already on the response rather than adding
        // another one.
        response.setHeader("Set-Cookie", jwtCookie)
        // The email and organizations are serialized to JSON and URL-encoded, so the redirect
        // target carries them as a single query parameter.
        val profile = URLEncoder.encode(objectMapper.writeValueAsString(responseMap), StandardCharsets.UTF_8)
        response.sendRedirect("/dashboard/login-sso?profile=$profile")
    }
}
