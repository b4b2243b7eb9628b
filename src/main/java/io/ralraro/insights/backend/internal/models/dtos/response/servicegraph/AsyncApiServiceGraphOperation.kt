/*
 * Describes a service-graph operation from an AsyncAPI spec, adding its operation name, channel
 * and action to the shared identifiers.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

/**
 * Because the overridden identifiers are constructor properties of this data class, equals,
 * hashCode and copy cover all six values.
 */
data class AsyncApiServiceGraphOperation(
    override val specId: String,
    override val serviceId: String,
    override val operationKey: String,
    val operation: String,
    val channel: String,
    val action: String
): ServiceGraphOperation(specId = specId, serviceId = serviceId, operationKey = operationKey)
