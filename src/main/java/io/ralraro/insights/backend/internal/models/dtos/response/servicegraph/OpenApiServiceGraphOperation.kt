/*
 * Describes a service-graph operation from an OpenAPI spec, adding its path, HTTP method and
 * integer response code to the shared identifiers.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class OpenApiServiceGraphOperation(
    override val specId: String,
    override val serviceId: String,
    override val operationKey: String,
    val path: String,
    val method: String,
    val responseCode: Int
): ServiceGraphOperation(specId = specId, serviceId = serviceId, operationKey = operationKey)
