/*
 * Manages user accounts through the user and organization repositories. It covers password and SSO
 * sign-up, changes of authentication type, password changes, lookups and deletion. Each write runs
 * inside a transaction; lookups run as read-only transactions. Existence checks by email come
 * before saves, so a duplicate email raises a conflict and an unknown email raises not-found. Two
 * methods decide organization access: a super admin reaches every organization, and any other user
 * reaches at most the one linked to them.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AccountAuthnType
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import kotlin.jvm.optionals.getOrNull
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

@Service
@Qualifier("ralraro.UserService")
class UserService(
    private val userRepository: UserRepository,
    private val passwordEncoder: PasswordEncoder,
    @Autowired private val organizationRepository: OrganizationRepository
) {

    @Transactional
    fun createUser(email: String, password: String): User {
        // The password is hashed before the duplicate check, so only the encoded form is ever
        // stored.
        val encodedPassword = passwordEncoder.encode(password)
        if (userRepository.findByEmail(email) != null) {
            throw ConflictException("User with email: $email already exists")
        }
        return userRepository.save(User(email = email, password = encodedPassword))
    }

    @Transactional
    fun createSsoUser(email: String, attributes: Map<String, List<Any>>): User {
        if (userRepository.findByEmail(email) != null) {
            throw ConflictException("User with email: $email already exists. SAML onboarding conflict.")
        }

        // Generate a random password for SSO users (they won't use it)
        val randomPassword = passwordEncoder.encode(UUID.randomUUID().toString())

        return userRepository.save(
            User(
                email = email,
                password = randomPassword,
                accountAuthnType = AccountAuthnType.SSO
            )
        )
    }

    @Transactional
    fun updateAuthnType(email: String, authnType: AccountAuthnType) {
        // The user is loaded first so the change applies to the existing entity, which is then
        // saved.
        val user = userRepository.findByEmail(email) ?: throw NotFoundException("User with email: $email not found")
        user.accountAuthnType = authnType
        userRepository.save(user)
    }

    @Transactional(readOnly = true)
    fun findUserByEmail(email: String): User? {
        return userRepository.findByEmail(email)
    }
    @Transactional(readOnly = true)
    fun findUserById(id: String): User? {
        return userRepository.findById(id).getOrNull()
    }

    @Transactional
    fun changePassword(email: String, oldPassword: String, newPassword: String) {
        val user = userRepository.findByEmail(email) ?: throw NotFoundException("User with email: $email not found")
        // The plain old password is checked against the stored hash through the encoder; a
        // mismatch stops before anything is written.
        if (!passwordEncoder.matches(oldPassword, user.password)) {
            throw UnauthorizedException("The old password specified is incorrect")
        }
        val encodedNewPassword = passwordEncoder.encode(newPassword)
        user.password = encodedNewPassword
        userRepository.save(user)
    }

    @Transactional
    fun deleteUser(id: String) {
        userRepository.delete(id)
    }

    /**
     * Get all organizations that a user can access.
     * Super admins can access all organizations, regular users can only access their own.
     */
    @Transactional(readOnly = true)
    fun getAccessibleOrganizations(user: User): Iterable<Organization> {
        return if (user.isSuperAdmin) {
            organizationRepository.findAll()
        } else {
            // A regular user with no organization gets an empty list rather than null.
            user.organization?.let { listOf(it) } ?: emptyList()
        }
    }

    /**
     * Check if a user can access a specific organization.
     * Super admins can access any organization, regular users can only access their own.
     */
    @Transactional(readOnly = true)
    fun canAccessOrganization(user: User, organizationId: String): Boolean {
        // If the user has no organization, the safe call yields null, which never equals the
        // non-null organizationId, so the result is false.
        return user.isSuperAdmin || user.organization?.id == organizationId
    }
}
