/*
 * Security exception bound to the authentication-failed code, which also supplies the default
 * message.
 */
package io.ralraro.insights.backend.obfuscated

class AuthenticationFailedException(
    message: String = ErrorCode.AUTHENTICATION_FAILED.message,
    cause: Throwable? = null
) : InsightsSecurityException(
    errorCode = ErrorCode.AUTHENTICATION_FAILED,
    message = message,
    cause = cause
)
