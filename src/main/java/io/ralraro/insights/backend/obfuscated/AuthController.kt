/*
 * Handles sign-in for the API: login and register issue an auth cookie, refresh reissues it,
 * logout replaces it with a clearing cookie, and two email endpoints route users toward SAML
 * single sign-on. Login, register and refresh share one sequence: load the user by email through
 * UserDetailsService, cast to InsightsUserDetails, have CookieService build the cookie, and return
 * it in Set-Cookie with the user's profile as the body. The SSO endpoints take the email's domain
 * and look up the organization that owns it.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.dtos.request.LoginRequest
import io.ralraro.insights.backend.internal.models.dtos.request.RegisterRequest
import io.ralraro.insights.backend.internal.models.dtos.user.UserProfile
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.support.ServletUriComponentsBuilder

@RestController
@Qualifier("ralraro.Auth")
@RequestMapping("/api/auth")
class AuthController(
    private val authenticationManager: AuthenticationManager,
    private val userDetailsService: UserDetailsService,
    private val userService: UserService,
    private val organizationService: OrganizationService,
    private val cookieService: CookieService,
) {
    /**
     * authenticate throws an AuthenticationException for bad credentials, so the cookie is only
     * built for a valid email and password; its returned Authentication is discarded and the
     * details are reloaded by email below.
     */
    @PostMapping("/login")
    fun login(@RequestBody request: LoginRequest): ResponseEntity<UserProfile> {
        // Authenticate the user
        authenticationManager.authenticate(
            UsernamePasswordAuthenticationToken(
                request.email,
                request.password
            )
        )

        // Get user details and create auth cookie
        val userDetails = userDetailsService.loadUserByUsername(request.email) as InsightsUserDetails
        // The cast above throws ClassCastException if the UserDetailsService returns a UserDetails
        // of another type.
        val authCookie = cookieService.createAuthCookie(userDetails)

        return ResponseEntity.ok()
            .header(HttpHeaders.SET_COOKIE, authCookie.toString())
            .body(userDetails.getUserProfile())
    }

    /**
     * A taken email ends in ConflictException before createUser runs; otherwise the new user is
     * loaded like in login and gets a cookie at once, with status 201 instead of 200.
     */
    @PostMapping("/register")
    fun register(@RequestBody request: RegisterRequest): ResponseEntity<UserProfile> {
        // Check if email is already registered
        if (userService.findUserByEmail(request.email) != null) {
            throw ConflictException("Email ${request.email} is already registered")
        }

        // Create new user
        userService.createUser(
            email = request.email,
            password = request.password,
        )

        val userDetails = userDetailsService.loadUserByUsername(request.email) as InsightsUserDetails

        // Create auth cookie
        val authCookie = cookieService.createAuthCookie(userDetails)

        return ResponseEntity
            .status(HttpStatus.CREATED)
            .header(HttpHeaders.SET_COOKIE, authCookie.toString())
            .body(userDetails.getUserProfile())
    }

    @GetMapping("/refresh")
    fun refresh(authentication: Authentication): ResponseEntity<UserProfile> {
        // A missing principal, or one of another type, is rejected with UnauthorizedException
        // instead of a cast failure.
        val userDetails = authentication.principal as? InsightsUserDetails
            ?: throw UnauthorizedException("User is not authenticated")

        // Reload user details
        val currentUserDetails = userDetailsService.loadUserByUsername(userDetails.getEmail()) as InsightsUserDetails
        // Reloading by email rather than reusing the principal makes the new cookie and the
        // returned profile reflect the stored user as it is now.
        val authCookie = cookieService.createAuthCookie(currentUserDetails)
        return ResponseEntity.ok()
            .header(HttpHeaders.SET_COOKIE, authCookie.toString())
            .body(currentUserDetails.getUserProfile())
    }

    @PostMapping("/logout")
    fun logout(): ResponseEntity<Any> {
        val logoutCookie = cookieService.createLogoutCookie()
        // The body is an empty JSON object, {}, sent alongside the clearing cookie.
        return ResponseEntity.ok()
            .header(HttpHeaders.SET_COOKIE, logoutCookie.toString())
            .body(emptyMap<String, Any>())
    }

    /**
     * Unlike checkEmail, nothing is caught here, so an exception from the organization lookup
     * propagates out of the handler.
     */
    @PostMapping("/sso/redirect")
    fun ssoRedirect(@RequestBody request: Map<String, String>): ResponseEntity<Any> {
        val email = request["email"] ?: return ResponseEntity.badRequest().body(mapOf("message" to "Email required"))
        val domain = email.substringAfter("@")

        val organization = organizationService.findOrganizationByDomain(domain)

        // Create redirect to Spring Security SAML2 endpoint
        val redirectUrl = ServletUriComponentsBuilder
            .fromCurrentContextPath()
            .path("/saml2/authenticate/")
            .path(organization.name.lowercase())
            .toUriString()

        // An organization named "Example" yields a URL ending in /saml2/authenticate/example under
        // the current context path.
        return ResponseEntity.ok(mapOf("redirectUrl" to redirectUrl))
    }

    @PostMapping("/check-email")
    fun checkEmail(@RequestBody request: Map<String, String>): ResponseEntity<Any> {
        val email = request["email"] ?: return ResponseEntity.badRequest().body(mapOf("message" to "Email required"))

        try {
            val domain = email.substringAfter("@")
            organizationService.findOrganizationByDomain(domain)
            // Organization found - user can use SSO
            return ResponseEntity.ok(mapOf("hasSso" to true, "email" to email))
        } catch (e: NotFoundException) {
            // Organization not found - user must use password
            return ResponseEntity.ok(mapOf("hasSso" to false, "email" to email))
        } catch (e: Exception) {
            // Other failures become 400 with the exception message; the NotFoundException clause
            // precedes this one, so an unknown domain is answered 200 with hasSso false.
            return ResponseEntity.badRequest().body(mapOf("message" to e.message))
        }
    }

}
