package io.ralraro.insights.backend.internal.models.dtos.service

// What one service's latest build contributes to the contract figures.
data class ServiceSnapshot(
    val providedSpecIds: Set<String>,
    val consumedSpecIds: Set<String>,
    val testedOperations: Int,
    val stubbedOperations: Int
)
