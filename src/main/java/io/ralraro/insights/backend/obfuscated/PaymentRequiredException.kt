/*
 * Pairs a caller-supplied message with HTTP 402 through HttpStatusException.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.http.HttpStatus

class PaymentRequiredException(message: String) : HttpStatusException(message = message, status = HttpStatus.PAYMENT_REQUIRED)
