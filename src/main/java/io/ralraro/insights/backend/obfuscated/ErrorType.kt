/*
 * Fixed set of error kinds, each paired with a readable message.
 */
package io.ralraro.insights.backend.obfuscated

enum class ErrorType(val message: String) {
    VALIDATION_ERROR("Validation error"),
    BAD_CREDENTIALS("Bad credentials error"),
    SERVER_ERROR("Server error"),
    NOT_FOUND("Record not found")
}
