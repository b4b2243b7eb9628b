/*
 * Exception that carries HTTP 409 status along with its message.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class ConflictException(message: String): HttpStatusException(message, HttpStatus.CONFLICT)
