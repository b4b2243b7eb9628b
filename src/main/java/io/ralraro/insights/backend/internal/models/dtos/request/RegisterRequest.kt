/*
 * The email and password a caller submits to create an account.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

data class RegisterRequest(
    val email: String,
    val password: String
)
