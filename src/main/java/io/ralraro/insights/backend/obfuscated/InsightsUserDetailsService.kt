/*
 * Loads a user by email for Spring Security. It returns an InsightsUserDetails that carries the
 * user's credentials and the organisations that user can see.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.Role

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.InsightsUserDetailsService")
class InsightsUserDetailsService(
    private val userRepository: UserRepository,
    private val organizationRepository: OrganizationRepository
) : UserDetailsService {
    override fun loadUserByUsername(email: String): UserDetails {
        // An unknown email throws NotFoundException, with the email in the message, rather than
        // returning null.
        val user = userRepository.findByEmail(email) ?: throw NotFoundException(
            message = "User not found with email: $email"
        )

        // SUPER_ADMIN receives every organisation in the repository. Any other role gets its
        // single linked organisation, or an empty list when none is set.
        val organizations = when (user.role) {
            Role.SUPER_ADMIN -> organizationRepository.findAll().map {
                it.toOrgInfo()
            }
            else -> user.organization?.let { listOf(it.toOrgInfo()) }.orEmpty()
        }

        // The email serves as the username, and the stored password is handed over unchanged for
        // Spring Security to check.
        return InsightsUserDetails(
            id = user.id,
            email = user.email,
            password = user.password,
            organizations = organizations,
            user = user
        )
    }
}
