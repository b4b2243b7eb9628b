/*
 * Builds the HTTP cookies that carry the JWT used for authentication. createAuthCookie asks
 * JwtTokenService for a token built from the user's name, organizations, role and super-admin
 * flag. It sets the cookie lifetime from the jwt.expiration property, in seconds.
 * createLogoutCookie issues a cookie with the same name and path but an empty value and zero max
 * age, so the browser replaces and drops the stored token.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails

import java.time.Duration

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.env.Environment
import org.springframework.http.ResponseCookie
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.CookieService")
class CookieService(
    private val tokenService: JwtTokenService,
    private val environment: Environment
) {
    /**
     * Injected from configuration after construction. The value is read as seconds in
     * createAuthCookie.
     */
    @Value("\${jwt.expiration}")
    var jwtExpiration: Long = 0

    /**
     * A missing user gives a null role and a super-admin flag of false.
     */
    fun createAuthCookie(details: InsightsUserDetails): ResponseCookie {
        return ResponseCookie
            .from("jwt", tokenService.generateToken(
                details.username, details.organizations, details.user?.role?.name, details.user?.isSuperAdmin ?: false
            ))
            .httpOnly(true)
            .secure(environment.activeProfiles.contains("prod"))
            .path("/")
            .maxAge(Duration.ofSeconds(jwtExpiration))
            .sameSite("Strict")
            .build()
    }

    /**
     * The name and path must match the auth cookie, or the browser keeps the original token.
     */
    fun createLogoutCookie(): ResponseCookie {
        // An empty cookie that expires immediately clears the token on the client
        return ResponseCookie
            .from("jwt", "")
            .httpOnly(true)
            .secure(false)
            .path("/")
            .maxAge(0)
            .sameSite("Strict")
            .build()
    }
}
