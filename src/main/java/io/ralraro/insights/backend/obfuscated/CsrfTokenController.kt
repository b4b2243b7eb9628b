/*
 * Returns the current CSRF token as JSON {"token": ...} so a client can read it and send it back;
 * Spring Security resolves the CsrfToken argument for the request.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.servlet.http.HttpServletRequest
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.CsrfController")
@RequestMapping("/api/csrf")
class CsrfTokenController {
    @GetMapping("/token")
    fun getToken(csrfToken: CsrfToken, request: HttpServletRequest): Map<String, String> {
        return mapOf("token" to csrfToken.token)
    }
}
