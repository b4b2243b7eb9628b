/*
 * Exception that carries HTTP 403 status along with its message.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class ForbiddenException(message: String): HttpStatusException(message, HttpStatus.FORBIDDEN)
