/*
 * The email, current password and new password for a password change.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.user

data class PasswordUpdateRequest(
    val email: String,
    val oldPassword: String,
    val newPassword: String
)
