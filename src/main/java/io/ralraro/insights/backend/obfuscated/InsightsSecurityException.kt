/*
 * Base security exception that carries an ErrorCode, with the message defaulting to that code's
 * text.
 */
package io.ralraro.insights.backend.obfuscated

open class InsightsSecurityException(
    val errorCode: ErrorCode,
    message: String = errorCode.message,
    cause: Throwable? = null
) : RuntimeException(message, cause)
