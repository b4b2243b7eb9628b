/*
 * An organization's contract figures over a time window, taken from each service's latest build
 * in it. Specifications count distinct spec ids; operations count those used (count above zero).
 */
package io.ralraro.insights.backend.internal.models.dtos.response.stats

data class ContractStats(
    val services: Int,
    val providedSpecifications: Int,
    val consumedSpecifications: Int,
    val testedOperations: Int,
    val stubbedOperations: Int
)
