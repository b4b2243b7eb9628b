/*
 * Stable operation ids within a specification: an OpenAPI operation is known by its path, method
 * and response code, an AsyncAPI one by its operation, channel and action.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AsyncApiOperation
import io.ralraro.insights.backend.internal.models.domain.OpenApiOperation

object OperationIdGenerator {
    fun generate(specId: String, operation: OpenApiOperation): String =
        IdEncoder.encode(specId, operation.path, operation.method.uppercase(), operation.responseCode.toString())

    fun generate(specId: String, operation: AsyncApiOperation): String =
        IdEncoder.encode(specId, operation.operation, operation.channel, operation.action.lowercase())
}
