/*
 * The email and password a caller submits to sign in.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

data class LoginRequest(
    val email: String,
    val password: String
)
