package io.ralraro.insights.backend.obfuscated

class AuthenticationFailedException(
    message: String = ErrorCode.AUTHENTICATION_FAILED.message,
    cause: Throwable? = null
) : InsightsSecurityException(
    code = ErrorCode.AUTHENTICATION_FAILED,
    message = message,
    cause = cause
)
