/*
 * Pairs a caller-supplied message with HTTP 401 through HttpStatusException.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class UnauthorizedException(
    message: String
) : HttpStatusException(
    message = message,
    status = HttpStatus.UNAUTHORIZED
)
