/*
 * Exception that carries HTTP 400 status along with its message.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class BadRequestException(message: String) : HttpStatusException(message, HttpStatus.BAD_REQUEST)
