/*
 * Security exception fixed to TOKEN_EXPIRED, using that code's message unless a caller passes
 * another.
 */
package io.ralraro.insights.backend.obfuscated

class TokenExpiredException(
    message: String = ErrorCode.TOKEN_EXPIRED.message,
    cause: Throwable? = null
) : InsightsSecurityException(
    errorCode = ErrorCode.TOKEN_EXPIRED,
    message = message,
    cause = cause
)
