/*
 * Checks SAML single sign-on end to end. Before each test, JdbcTemplate writes an organization,
 * its email domain and an enabled SAML config. The tests then drive the HTTP endpoints through
 * MockMvc and read stored users back through UserRepository. Email checks and redirects are sent
 * as JSON posts with a CSRF token. Sign-in is a form post to the SAML login path named after the
 * organization, carrying the email as NameID.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.AccountAuthnType
import io.ralraro.insights.backend.obfuscated.UserRepository
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import java.util.UUID

@IntegrationTest
class SsoTest(@Autowired val mockMvc: MockMvc, @Autowired val jdbc: JdbcTemplate, @Autowired val users: UserRepository) {
    /**
     * Random per instance. Its first eight characters feed both the organization name and the
     * email domain; for example, id 3f2a9c1b-... gives name Sso-3f2a9c1b and domain
     * 3f2a9c1b.sso.test.
     */
    private val orgId = UUID.randomUUID().toString()
    private val orgName = "Sso-${orgId.take(8)}"
    private val domain = "${orgId.take(8)}.sso.test"

    @BeforeEach
    fun organizationWithSaml() {
        // The organization goes in first because the domain and SSO rows refer to it by id.
        jdbc.update("INSERT INTO organization (id, name) VALUES (?, ?)", orgId, orgName)
        jdbc.update("INSERT INTO organization_email_domain (domain_name, org_id) VALUES (?, ?)", domain, orgId)
        jdbc.update("INSERT INTO sso_config (sso_type, enabled, org_id) VALUES ('SAML', TRUE, ?)", orgId)
    }

    private fun postEmail(path: String, body: String) =
        mockMvc.perform(post(path).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body))

    /**
     * The path's registration id is the lowercased organization name (Sso-3f2a9c1b becomes
     * sso-3f2a9c1b). NameID carries the email, and givenName becomes an attribute of the signed-in
     * principal.
     */
    private fun samlSignIn(email: String) =
        mockMvc.perform(post("/login/saml2/sso/${orgName.lowercase()}").param("NameID", email).param("givenName", "Jane"))

    @Test
    fun `check-email tells whether the domain has sso`() {
        postEmail("/api/auth/check-email", """{"email":"jane@$domain"}""").andExpect(jsonPath("$.hasSso").value(true))
        postEmail("/api/auth/check-email", """{"email":"jane@other.test"}""").andExpect(jsonPath("$.hasSso").value(false))
        // A body without an email is refused with 400 rather than answered with hasSso false.
        postEmail("/api/auth/check-email", "{}").andExpect(status().isBadRequest)
    }

    @Test
    fun `sso redirect points at the organization's saml path`() {
        // MockMvc requests run against host localhost, so the expected URL is absolute with that
        // host.
        postEmail("/api/auth/sso/redirect", """{"email":"jane@$domain"}""")
            .andExpect(jsonPath("$.redirectUrl").value("http://localhost/saml2/authenticate/${orgName.lowercase()}"))
    }

    @Test
    fun `saml sign-in onboards a new user who can then refresh`() {
        val email = "new@$domain"
        // A new user gets a 302 to the SSO login page with a profile query, plus a jwt cookie,
        // which is kept to prove it works for refresh.
        val jwt = samlSignIn(email).andExpect(status().isFound).andExpect(redirectedUrlPattern("/dashboard/login-sso?profile=*"))
            .andExpect(cookie().exists("jwt")).andReturn().response.getCookie("jwt")!!
        val user = users.findByEmail(email)!!
        assertThat(user.accountAuthnType).isEqualTo(AccountAuthnType.SSO)
        assertThat(user.orgId).isEqualTo(orgId)
        // Refresh with only the cookie must name the SSO user, which shows the token was issued
        // for that email.
        mockMvc.perform(get("/api/auth/refresh").cookie(jwt)).andExpect(status().isOk).andExpect(jsonPath("$.username").value(email))
    }

    @Test
    fun `saml sign-in turns a password user into an sso user`() {
        val email = "pw@$domain"
        // Registers with a password first, so the SAML sign-in meets an existing account with the
        // same email.
        postEmail("/api/auth/register", """{"email":"$email","password":"secret"}""").andExpect(status().isCreated)
        samlSignIn(email).andExpect(status().isFound)
        assertThat(users.findByEmail(email)!!.accountAuthnType).isEqualTo(AccountAuthnType.SSO)
    }

    @Test
    fun `saml sign-in for a domain no organization owns onboards nobody`() {
        val email = "x@${UUID.randomUUID()}.test"
        // The sign-in is expected to throw out of perform rather than answer with an error status,
        // and no user row may be left behind.
        assertThrows<Exception> { samlSignIn(email) }
        assertThat(users.findByEmail(email)).isNull()
    }
}
