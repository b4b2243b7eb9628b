/*
 * Limits requests that carry an orgId parameter to users of that organization, reading the user
 * from the SecurityContext. It therefore relies on authentication having been set earlier in the
 * chain. Super admins pass for any orgId.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter

@Component
@Qualifier("ralraro.OrganizationAuthorizationFilter")
@Suppress("unused")
class OrganizationAuthorizationFilter : OncePerRequestFilter() {
    override fun doFilterInternal(
        request: HttpServletRequest,
        response: HttpServletResponse,
        filterChain: FilterChain
    ) {
        // Requests without orgId, or without an InsightsUserDetails principal, skip the check and
        // continue.
        val orgId = request.getParameter("orgId")
        if (orgId != null) {
            val authentication = SecurityContextHolder.getContext().authentication
            if (authentication != null && authentication.principal is InsightsUserDetails) {
                val user = (authentication.principal as InsightsUserDetails).user
                if (user.isSuperAdmin) {
                    filterChain.doFilter(request, response)
                    return
                }

                // A user with no organization gets null here, which never equals the non-null
                // orgId, so that user is refused; a refusal throws UnauthorizedException instead
                // of calling the chain.
                val userOrgId = user.organization?.id
                if (userOrgId != orgId) {
                    throw UnauthorizedException("You are not authorized to perform this action.")
                }
            }
        }

        filterChain.doFilter(request, response)
    }
}
