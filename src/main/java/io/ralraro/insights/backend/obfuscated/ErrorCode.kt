/*
 * Lists the security failure codes, each with a default message that InsightsSecurityException and
 * its subclasses use whenever a caller passes no message of its own.
 */
package io.ralraro.insights.backend.obfuscated

enum class ErrorCode(val message: String) {
    // Token-related errors
    TOKEN_EXPIRED("Token has expired"),
    INVALID_TOKEN("Invalid token signature"),
    MALFORMED_TOKEN("Malformed token"),

    // Authentication errors
    AUTHENTICATION_REQUIRED("Authentication required to access this resource"),
    AUTHENTICATION_FAILED("Authentication failed"),
    USER_NOT_FOUND("User not found"),

    // Authorization errors
    ACCESS_DENIED("You don't have permission to access this resource"),
    ORGANIZATION_ACCESS_DENIED("You don't have access to this organization")
}
