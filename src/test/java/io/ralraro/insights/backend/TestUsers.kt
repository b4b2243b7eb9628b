/*
 * Creates a user row in a given organization and returns a Spring Security request post-processor
 * that signs that user in for one MockMvc request, so tests can act under a chosen role.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user
import org.springframework.test.web.servlet.request.RequestPostProcessor
import java.util.UUID

// A stored user of the organization with the given role, signed in for one request.
object TestUsers {
    /**
     * Each call stores a new user with a random id and email, so calls never clash. The role
     * string must be the name of a Role constant, and the organization must already exist, since
     * its name is read back.
     */
    fun signedIn(jdbc: JdbcTemplate, orgId: String, role: String): RequestPostProcessor {
        val id = UUID.randomUUID().toString()
        val email = "$id@example.test"
        jdbc.update(
            "INSERT INTO `user` (id, email, password, account_authn_type, role, org_id) VALUES (?, ?, 'x', 'PASSWORD', ?, ?)",
            id, email, role, orgId
        )
        val name = jdbc.queryForObject("SELECT name FROM organization WHERE id = ?", String::class.java, orgId)!!
        // The principal mirrors the inserted row, so code reading either the database or the
        // security context sees the same id, email, role and organization.
        val user = User(id = id, email = email, password = "x", role = Role.valueOf(role), organization = Organization(id = orgId, name = name))
        return user(InsightsUserDetails(id, email, "x", listOf(OrgInfo(orgId, name)), user))
    }
}
