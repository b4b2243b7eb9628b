/*
 * Pairs a caller-supplied message with HTTP 404 through HttpStatusException.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

@Suppress("unused")
class NotFoundException(message: String) : HttpStatusException(message, HttpStatus.NOT_FOUND)
