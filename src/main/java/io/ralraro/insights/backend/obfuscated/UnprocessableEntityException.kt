/*
 * Pairs a caller-supplied message with HTTP 422 through HttpStatusException.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class UnprocessableEntityException(message: String) : HttpStatusException(message = message, status = HttpStatus.UNPROCESSABLE_ENTITY)
