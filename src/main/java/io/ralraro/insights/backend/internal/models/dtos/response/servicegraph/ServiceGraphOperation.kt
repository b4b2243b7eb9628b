/*
 * Common base for service-graph operations, keyed by spec, service and operation key.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

abstract class ServiceGraphOperation(open val specId: String, open val serviceId: String, open val operationKey: String)
