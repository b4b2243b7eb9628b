/*
 * One service in the graph, with its repo and config path, and its operations grouped under two
 * levels of string keys.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class ServiceNode(
    val name: String,
    val serviceId: String,
    val repoId: String,
    val ralraroConfigPath: String,
    val serviceTypes: Map<String, Map<String, List<ServiceGraphOperation>>>
)
