/*
 * Issues and reads the signed JWTs that carry a signed-in user: the subject is the email, with the
 * user's organizations, role and super-admin flag as claims. Tokens expire after jwt.expiration
 * seconds and are signed with the HMAC key from jwt.secret.
 */
package io.ralraro.insights.backend.obfuscated

import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import java.util.Date
import javax.crypto.SecretKey

@Service
@Qualifier("ralraro.JwtTokenService")
class JwtTokenService(
    @Value("\${jwt.secret}") secret: String,
    @Value("\${jwt.expiration}") private val expirationSeconds: Long
) {
    private val key: SecretKey = Keys.hmacShaKeyFor(secret.toByteArray())

    fun generateToken(subject: String, organizations: List<OrgInfo>, role: String? = null, isSuperAdmin: Boolean = false): String {
        val now = Date()
        return Jwts.builder()
            .subject(subject)
            .claim("organizations", organizations.map { mapOf("id" to it.id, "name" to it.name) })
            .claim("role", role)
            .claim("isSuperAdmin", isSuperAdmin)
            .issuedAt(now)
            .expiration(Date(now.time + expirationSeconds * 1000))
            .signWith(key)
            .compact()
    }

    // Parsing checks the signature and the expiry; a failure of either throws.
    fun isTokenValid(token: String): Boolean = claims(token).subject != null

    fun extractUsername(token: String): String = claims(token).subject

    fun extractRole(token: String): String? = claims(token)["role"] as String?

    fun isSuperAdmin(token: String): Boolean = claims(token)["isSuperAdmin"] == true

    private fun claims(token: String): Claims = Jwts.parser().verifyWith(key).build().parseSignedClaims(token).payload
}
