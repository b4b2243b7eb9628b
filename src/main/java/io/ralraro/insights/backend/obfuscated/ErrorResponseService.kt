/*
 * Writes an ErrorResponse as the JSON body of an HTTP response. Every response written this way
 * also sets a logout cookie produced by CookieService.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule

import io.ralraro.insights.backend.internal.models.domain.ErrorResponse

import jakarta.servlet.http.HttpServletResponse

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType.APPLICATION_JSON_VALUE
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.ErrorResponseService")
class ErrorResponseService(
    private val cookieProvider: CookieService,
    private val objectMapper: ObjectMapper,
) {
    init {
        // The module is registered on the injected mapper instance itself, so the change is not
        // local to this service. It lets the mapper serialise java.time values.
        objectMapper.registerModule(JavaTimeModule())
    }

    fun writeErrorResponse(response: HttpServletResponse, errorResponse: ErrorResponse) {
        // The cookie header and status are set before the body, because servlet headers cannot
        // change once the writer has committed the response.
        response.addHeader(HttpHeaders.SET_COOKIE, cookieProvider.createLogoutCookie().toString())
        response.status = errorResponse.status
        response.contentType = APPLICATION_JSON_VALUE
        // The body goes through response.writer, so the output stream cannot be used for this
        // response afterwards.
        objectMapper.writeValue(response.writer, errorResponse)
    }
}
