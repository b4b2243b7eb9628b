package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import io.ralraro.license.core.LicenseLimitExceededException
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.access.AccessDeniedException
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RestControllerAdvice

// Answers the project's status exceptions, the licence limit and refused access with their status and a JSON body.
@RestControllerAdvice
class ApiExceptionHandler {
    @ExceptionHandler(HttpStatusException::class)
    fun handleHttpStatusException(exception: HttpStatusException): ResponseEntity<ErrorResponse> =
        errorResponse(exception.status, exception.message)

    @ExceptionHandler(LicenseLimitExceededException::class)
    fun handleLicenseLimit(exception: LicenseLimitExceededException): ResponseEntity<ErrorResponse> =
        errorResponse(HttpStatus.PAYMENT_REQUIRED, exception.message)

    // A @PreAuthorize rule that fails, for a signed-in caller or not: the caller may not do this.
    @ExceptionHandler(AccessDeniedException::class)
    fun handleAccessDenied(exception: AccessDeniedException): ResponseEntity<ErrorResponse> =
        ResponseEntity.status(HttpStatus.FORBIDDEN).body(ErrorResponse.fromAccessDeniedException(exception))

    private fun errorResponse(status: HttpStatus, message: String?): ResponseEntity<ErrorResponse> =
        ResponseEntity.status(status).body(
            ErrorResponse(status = status.value(), error = status.reasonPhrase, message = message ?: status.reasonPhrase, errorCode = status.name)
        )
}
