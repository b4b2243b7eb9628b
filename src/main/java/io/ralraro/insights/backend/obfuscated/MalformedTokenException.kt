/*
 * Security exception fixed to MALFORMED_TOKEN, using that code's message unless a caller passes
 * another.
 */
package io.ralraro.insights.backend.obfuscated

class MalformedTokenException(
    message: String = ErrorCode.MALFORMED_TOKEN.message,
    cause: Throwable? = null
) : InsightsSecurityException(
    errorCode = ErrorCode.MALFORMED_TOKEN,
    message = message,
    cause = cause
)
