/*
 * Base exception that pairs a message with the HTTP status a subclass fixes.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

abstract class HttpStatusException(message: String, val status: HttpStatus) : Exception(message)
