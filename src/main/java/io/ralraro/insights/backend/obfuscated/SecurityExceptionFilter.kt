/*
 * Wraps the rest of the filter chain and turns security exceptions thrown there into HTTP error
 * responses. An InsightsSecurityException becomes an ErrorResponse written by
 * ErrorResponseService, and other exception types still propagate.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter

@Component
@Qualifier("ralraro.SecurityExceptionFilter")
@Suppress("unused")
class SecurityExceptionFilter(
    private val errorResponseWriter: ErrorResponseService
) : OncePerRequestFilter() {
    override fun doFilterInternal(
        request: HttpServletRequest,
        response: HttpServletResponse,
        filterChain: FilterChain
    ) {
        try {
            // Only exceptions from filters placed after this one reach these catches, so this
            // filter must run ahead of JwtAuthenticationFilter and OrganizationAuthorizationFilter
            // to cover them.
            filterChain.doFilter(request, response)
        } catch (ex: InsightsSecurityException) {
            val errorResponse = ErrorResponse.fromInsightsSecurityException(ex)

            errorResponseWriter.writeErrorResponse(response, errorResponse)
        } catch (ex: HttpStatusException) {
            // A refusal from a later filter, such as OrganizationAuthorizationFilter, answers with its own status.
            response.sendError(ex.status.value(), ex.message)
        }
    }
}
