/*
 * Authenticates a request from a JWT, read first from the jwt cookie and otherwise from a Bearer
 * Authorization header. When JwtTokenService accepts the token, it yields the username, role and
 * super-admin flag, and the user is loaded through UserDetailsService. The user is then stored in
 * the SecurityContext with authorities built from the token. A missing or rejected token leaves
 * the context empty and the request continues, while library and lookup failures are rethrown as
 * InsightsSecurityException subclasses.
 */
package io.ralraro.insights.backend.obfuscated

import io.jsonwebtoken.ExpiredJwtException
import io.jsonwebtoken.MalformedJwtException
import io.jsonwebtoken.security.SignatureException
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter

@Component
@Qualifier("ralraro.JwtAuthenticationFilter")
@Suppress("unused")
class JwtAuthenticationFilter(
    private val userDetailsService: UserDetailsService,
    private val jwtTokenService: JwtTokenService
) : OncePerRequestFilter() {
    override fun doFilterInternal(
        request: HttpServletRequest,
        response: HttpServletResponse,
        filterChain: FilterChain
    ) {
        // The cookie takes precedence over the header; "Bearer abc" yields "abc" because the
        // prefix is seven characters, and any other header form gives null.
        val jwt: String? = extractJwtFromCookies(request)
            ?: request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        try {
            if (jwt != null && jwtTokenService.isTokenValid(jwt)) {
                val username = jwtTokenService.extractUsername(jwt)
                val roleFromToken = jwtTokenService.extractRole(jwt)
                val superAdminFromToken = jwtTokenService.isSuperAdmin(jwt)

                val userDetails = userDetailsService.loadUserByUsername(username)
                // Authorities come from the token, not from userDetails: role ADMIN with the
                // super-admin flag gives ROLE_ADMIN, ROLE_SUPER_ADMIN and ROLE_USER, while role
                // USER alone gives ROLE_USER once.
                val authorities = mutableListOf<SimpleGrantedAuthority>()
                if (roleFromToken != null) {
                    authorities.add(SimpleGrantedAuthority("ROLE_$roleFromToken"))
                }
                if (superAdminFromToken && roleFromToken != "SUPER_ADMIN") {
                    authorities.add(SimpleGrantedAuthority("ROLE_SUPER_ADMIN"))
                }
                if (authorities.none { it.authority == "ROLE_USER" }) {
                    authorities.add(SimpleGrantedAuthority("ROLE_USER"))
                }

                // Credentials stay null, and the three-argument constructor marks the
                // authentication as already authenticated.
                val authToken = UsernamePasswordAuthenticationToken(
                    userDetails,
                    null,
                    authorities
                )
                authToken.details = WebAuthenticationDetailsSource().buildDetails(request)
                SecurityContextHolder.getContext().authentication = authToken
            }
        } catch (e: ExpiredJwtException) {
            throw TokenExpiredException(cause = e)
        } catch (e: SignatureException) {
            throw InvalidTokenException(cause = e)
        } catch (e: MalformedJwtException) {
            throw MalformedTokenException(cause = e)
        } catch (e: UsernameNotFoundException) {
            throw UserNotFoundException(cause = e)
        } catch (e: Exception) {
            // Any other failure, such as errors from JwtTokenService or the user lookup, becomes
            // AuthenticationFailedException; the specific catches above must stay ahead of this
            // one to be reached.
            throw AuthenticationFailedException(
                cause = e
            )
        }

        // The chain is called outside the try, so exceptions from later filters and handlers pass
        // through unchanged rather than becoming AuthenticationFailedException.
        filterChain.doFilter(request, response)
    }

    /**
     * request.cookies is null when the request sends none; the first cookie named jwt is used.
     */
    private fun extractJwtFromCookies(request: HttpServletRequest): String? {
        return request.cookies?.find { it.name == "jwt" }?.value
    }
}
