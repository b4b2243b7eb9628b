/*
 * Security exception fixed to USER_NOT_FOUND, using that code's message unless a caller passes
 * another one.
 */
package io.ralraro.insights.backend.obfuscated

class UserNotFoundException(
    message: String = ErrorCode.USER_NOT_FOUND.message,
    cause: Throwable? = null
) : InsightsSecurityException(
    errorCode = ErrorCode.USER_NOT_FOUND,
    message = message,
    cause = cause
)
