/*
 * Drives the authentication endpoints through MockMvc: registration, login, token refresh, logout,
 * CSRF and password change, plus the actuator info endpoint. Every registration uses a random
 * email, so tests never collide on an existing user. Login and registration answer with a jwt
 * cookie, and later requests either send that cookie or put its value in a Bearer header.
 * State-changing POSTs carry a CSRF token, and one test checks that a POST without one is refused.
 */
package io.ralraro.insights.backend

import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import java.util.UUID

@IntegrationTest
class AuthTest(@Autowired val mockMvc: MockMvc) {
    /**
     * Builds the JSON by string interpolation with no escaping. This is fine for the generated
     * emails and the fixed passwords used here.
     */
    private fun credentials(email: String, password: String) = """{"email":"$email","password":"$password"}"""

    private fun register(email: String, password: String = "secret") = mockMvc.perform(
        post("/api/auth/register").with(csrf()).contentType(MediaType.APPLICATION_JSON).content(credentials(email, password))
    )

    private fun login(email: String, password: String) = mockMvc.perform(
        post("/api/auth/login").with(csrf()).contentType(MediaType.APPLICATION_JSON).content(credentials(email, password))
    )

    /**
     * A random address per call, so a registration never hits the 409 for a taken email by
     * accident.
     */
    private fun newEmail() = "user-${UUID.randomUUID()}@example.test"

    @Test
    fun `register issues a cookie and refuses a taken email`() {
        val email = newEmail()
        register(email).andExpect(status().isCreated).andExpect(cookie().exists("jwt"))
            .andExpect(jsonPath("$.username").value(email)).andExpect(jsonPath("$.role").value("USER"))
        // The same email a second time is refused with 409, and the status is repeated in the JSON
        // body.
        register(email).andExpect(status().isConflict).andExpect(jsonPath("$.status").value(409))
    }

    @Test
    fun `login checks the password and refresh needs the cookie or a bearer token`() {
        val email = newEmail()
        register(email)
        login(email, "wrong").andExpect(status().isUnauthorized)
        // The cookie from a successful login is kept for the refresh calls below.
        val jwt = login(email, "secret").andExpect(status().isOk).andReturn().response.getCookie("jwt")!!
        mockMvc.perform(get("/api/auth/refresh").cookie(jwt)).andExpect(status().isOk).andExpect(cookie().exists("jwt"))
            .andExpect(jsonPath("$.username").value(email))
        // The same token is accepted from an Authorization header as a Bearer token.
        mockMvc.perform(get("/api/auth/refresh").header("Authorization", "Bearer ${jwt.value}")).andExpect(status().isOk)
        // Refresh is a GET, so it needs no CSRF token. With no cookie and no header it gets 401
        // and the AUTHENTICATION_REQUIRED code.
        mockMvc.perform(get("/api/auth/refresh")).andExpect(status().isUnauthorized)
            .andExpect(jsonPath("$.errorCode").value("AUTHENTICATION_REQUIRED"))
    }

    @Test
    fun `a bad token is answered 401 with its error code`() {
        // A value that cannot be read as a token gets a different code than a missing one:
        // MALFORMED_TOKEN.
        mockMvc.perform(get("/api/auth/refresh").header("Authorization", "Bearer not-a-token"))
            .andExpect(status().isUnauthorized).andExpect(jsonPath("$.errorCode").value("MALFORMED_TOKEN"))
    }

    @Test
    fun `logout clears the cookie`() {
        // The cookie is cleared by sending it back with max age 0. The response body is empty
        // JSON.
        mockMvc.perform(post("/api/auth/logout").with(csrf())).andExpect(status().isOk)
            .andExpect(cookie().maxAge("jwt", 0)).andExpect(jsonPath("$").isEmpty)
    }

    @Test
    fun `csrf token is served and a post without it is refused`() {
        mockMvc.perform(get("/api/csrf/token")).andExpect(status().isOk).andExpect(jsonPath("$.token").isNotEmpty)
        // Sent without csrf(). The 403 comes back even though the random email has no account.
        mockMvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON).content(credentials(newEmail(), "x")))
            .andExpect(status().isForbidden)
    }

    @Test
    fun `password change checks the old password and the owner`() {
        val email = newEmail()
        val other = newEmail()
        register(other)
        // The caller is signed in as email, not as other.
        val jwt = register(email).andReturn().response.getCookie("jwt")!!
        fun change(target: String, old: String) = mockMvc.perform(
            post("/api/users/password").with(csrf()).cookie(jwt).contentType(MediaType.APPLICATION_JSON)
                .content("""{"email":"$target","oldPassword":"$old","newPassword":"changed"}""")
        )
        // Changing another user's password is refused with 403, even with that user's correct old
        // password. A wrong old password for one's own account gets 401. These two checks run
        // before the successful change, while "secret" is still the password.
        change(other, "secret").andExpect(status().isForbidden)
        change(email, "wrong").andExpect(status().isUnauthorized)
        change(email, "secret").andExpect(status().isOk)
        // After the change, only the new password logs in.
        login(email, "secret").andExpect(status().isUnauthorized)
        login(email, "changed").andExpect(status().isOk)
    }

    @Test
    fun `actuator info shows the version details`() {
        mockMvc.perform(get("/actuator/info")).andExpect(status().isOk)
            .andExpect(jsonPath("$.version").value("1.0.0")).andExpect(jsonPath("$.name").value("insights-backend"))
    }
}
