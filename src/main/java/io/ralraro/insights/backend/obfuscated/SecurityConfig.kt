/*
 * The security wiring: stateless JWT sign-in through JwtAuthenticationFilter, wrapped by
 * SecurityExceptionFilter and followed by OrganizationAuthorizationFilter; CSRF tokens kept in a
 * cookie for browsers, skipped for callers that send a Bearer or License header; method security
 * for the @PreAuthorize rules, which decide most endpoints; JSON bodies for 401 and 403.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import io.ralraro.insights.stubs.saml2.SamlIdentityProviderStandIn
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.ProviderManager
import org.springframework.security.authentication.dao.DaoAuthenticationProvider
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy
import org.springframework.security.web.csrf.CookieCsrfTokenRepository
import org.springframework.security.web.csrf.CsrfFilter
import org.springframework.web.filter.OncePerRequestFilter

@Configuration
@EnableMethodSecurity
@Qualifier("ralraro.SecurityConfig")
class SecurityConfig {
    /**
     * BCrypt salts each hash at random, so stored passwords must be BCrypt hashes for sign-in to
     * match.
     */
    @Bean
    fun passwordEncoder(): PasswordEncoder = BCryptPasswordEncoder()

    /**
     * Password sign-in loads the user through InsightsUserDetailsService and checks the given
     * password against the stored hash with the encoder above. With one provider, any failure it
     * raises fails the sign-in.
     */
    @Bean
    fun authenticationManager(userDetailsService: InsightsUserDetailsService, passwordEncoder: PasswordEncoder): AuthenticationManager =
        ProviderManager(DaoAuthenticationProvider(passwordEncoder).apply { setUserDetailsService(userDetailsService) })

    /**
     * The qualifier picks the bean named customSamlAuthenticationSuccessHandler for the SAML step.
     */
    @Bean
    fun securityFilterChain(
        http: HttpSecurity,
        securityExceptionFilter: SecurityExceptionFilter,
        jwtAuthenticationFilter: JwtAuthenticationFilter,
        organizationAuthorizationFilter: OrganizationAuthorizationFilter,
        errorResponseService: ErrorResponseService,
        @Qualifier("customSamlAuthenticationSuccessHandler") samlSuccessHandler: AuthenticationSuccessHandler,
    ): SecurityFilterChain {
        // Sessions are stateless, so each request must carry its own credentials. Filter order is
        // SecurityExceptionFilter, then JwtAuthenticationFilter ahead of
        // UsernamePasswordAuthenticationFilter, then OrganizationAuthorizationFilter. The
        // organization filter therefore sees the user the JWT set, and failures in either are
        // inside the exception filter. SamlIdentityProviderStandIn is placed before CsrfFilter.
        http
            .csrf {
                // withHttpOnlyFalse lets browser scripts read the XSRF-TOKEN cookie and send it
                // back in the X-XSRF-TOKEN header, which CsrfFilter compares with the cookie.
                it.csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                // Each request signs in from its JWT; that must not renew the browser's CSRF token.
                it.sessionAuthenticationStrategy(NullAuthenticatedSessionStrategy())
                // The check is case-insensitive and needs the trailing space. "Bearer abc" and
                // "LICENSE x" skip CSRF, while "Bearerabc" or a missing header do not. Such
                // callers send credentials in a header, not a cookie.
                it.ignoringRequestMatchers({ request ->
                    request.getHeader("Authorization")?.lowercase()?.let { header -> header.startsWith("bearer ") || header.startsWith("license ") } == true
                })
            }
            .sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.STATELESS) }
            .authorizeHttpRequests {
                // Only these paths need an authenticated user at this layer. * matches one path
                // segment and ** any remainder, so /api/orgs/42/builds/daily matches but
                // /api/orgs/42/builds does not. Every other path passes here and is judged by the
                // @PreAuthorize rules.
                it.requestMatchers("/api/auth/refresh", "/api/users/**", "/api/orgs/*/builds/daily", "/api/orgs/*/usage/**").authenticated()
                it.anyRequest().permitAll()
            }
            .exceptionHandling {
                // A missing or failed sign-in on a protected path is written by
                // ErrorResponseService as an ErrorResponse built from the AuthenticationException.
                it.authenticationEntryPoint { _, response, exception ->
                    errorResponseService.writeErrorResponse(response, ErrorResponse.fromAuthException(exception))
                }
                // An authenticated caller refused access gets an ErrorResponse built from the
                // AccessDeniedException, written the same way.
                it.accessDeniedHandler { _, response, exception ->
                    errorResponseService.writeErrorResponse(response, ErrorResponse.fromAccessDeniedException(exception))
                }
            }
            .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter::class.java)
            .addFilterBefore(securityExceptionFilter, JwtAuthenticationFilter::class.java)
            .addFilterAfter(organizationAuthorizationFilter, JwtAuthenticationFilter::class.java)
            .addFilterBefore(SamlIdentityProviderStandIn(samlSuccessHandler), CsrfFilter::class.java)
        return http.build()
    }

    // The three filters run inside the security chain only, not a second time as plain servlet filters.
    @Bean
    fun securityExceptionFilterRegistration(filter: SecurityExceptionFilter) = disabledRegistration(filter)

    @Bean
    fun jwtAuthenticationFilterRegistration(filter: JwtAuthenticationFilter) = disabledRegistration(filter)

    @Bean
    fun organizationAuthorizationFilterRegistration(filter: OrganizationAuthorizationFilter) = disabledRegistration(filter)

    /**
     * A disabled FilterRegistrationBean stops Spring Boot adding the filter to the servlet
     * container. The bean itself stays available to the security chain above.
     */
    private fun <T : OncePerRequestFilter> disabledRegistration(filter: T) = FilterRegistrationBean(filter).apply { isEnabled = false }
}
