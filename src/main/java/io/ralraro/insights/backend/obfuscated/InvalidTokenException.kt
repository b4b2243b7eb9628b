/*
 * Security exception fixed to INVALID_TOKEN, using that code's message unless a caller passes
 * another.
 */
package io.ralraro.insights.backend.obfuscated

class InvalidTokenException(
    message: String = ErrorCode.INVALID_TOKEN.message,
    cause: Throwable? = null
) : InsightsSecurityException(
    errorCode = ErrorCode.INVALID_TOKEN,
    message = message,
    cause = cause
)
