/*
 * Lets a caller change a password only for the account named by the request's email. The user
 * service then replaces the old password with the new one, and a fresh response object is returned
 * as 200 OK.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.user.PasswordUpdateRequest
import io.ralraro.insights.backend.internal.models.dtos.response.user.PasswordUpdateResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.User")
class PasswordController(private val userService: UserService) {
    /**
     * The pre-authorization check runs before the body, so a request for a different email never
     * reaches changePassword. Any exception thrown by the user service is not caught here.
     */
    @PostMapping("/api/users/password")
    @PreAuthorize("@authenticationService.currentUserIsSameAs(authentication, #request.email)")
    fun updatePassword(@P("authentication") authentication: Authentication, @P("request") @RequestBody request: PasswordUpdateRequest): ResponseEntity<PasswordUpdateResponse> {
        userService.changePassword(request.email, request.oldPassword, request.newPassword)
        return ResponseEntity.ok().body(PasswordUpdateResponse())
    }
}
