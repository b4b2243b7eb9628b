/*
 * Builds the error body sent back for security failures. Each companion factory maps one kind of
 * exception to an HTTP status code, its reason phrase, a message and an error code. When the
 * exception carries no message, the factory uses a fixed fallback text instead.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.InsightsSecurityException
import java.time.LocalDateTime
import org.springframework.http.HttpStatus
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.AuthenticationException

/**
 * The timestamp is set when the object is built, from LocalDateTime.now(), so it has no time zone.
 * The error code defaults to empty.
 */
data class ErrorResponse(
    val timestamp: String = LocalDateTime.now().toString(),
    val status: Int,
    val error: String,
    val message: String,
    val errorCode: String = ""
) {
    companion object {
        fun fromAuthException(exception: AuthenticationException): ErrorResponse {
            // The status is 401, and the error field gets the reason phrase Unauthorized.
            val status = HttpStatus.UNAUTHORIZED
            return ErrorResponse(
                status = status.value(),
                error = status.reasonPhrase,
                message = exception.message ?: "Authentication required to access this resource",
                errorCode = "AUTHENTICATION_REQUIRED"
            )
        }

        fun fromAccessDeniedException(exception: AccessDeniedException): ErrorResponse {
            // The status is 403. The caller is authenticated but not allowed, which differs from
            // the two 401 factories.
            val status = HttpStatus.FORBIDDEN
            return ErrorResponse(
                status = status.value(),
                error = status.reasonPhrase,
                message = exception.message ?: "You don't have permission to access this resource",
                errorCode = "ACCESS_DENIED"
            )
        }

        fun fromInsightsSecurityException(exception: InsightsSecurityException): ErrorResponse {
            // This exception is also reported as 401, like an authentication failure. The
            // exception's own errorCode name is passed through as the code.
            val status = HttpStatus.UNAUTHORIZED
            return ErrorResponse(
                status = status.value(),
                error = status.reasonPhrase,
                message = exception.message ?: "Security error",
                errorCode = exception.errorCode.name
            )
        }
    }
}
