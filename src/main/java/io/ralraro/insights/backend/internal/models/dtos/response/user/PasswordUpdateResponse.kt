/*
 * The reply to a password change, carrying a default success message.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.user

data class PasswordUpdateResponse(
    val message: String = "Password updated successfully"
)
