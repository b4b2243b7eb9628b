package io.ralraro.insights.backend.internal.models.dtos.response.centralrepo

import java.time.LocalDateTime

// When the latest matching central-repo build was made, and how many operations its matching
// specifications hold.
data class LatestCentralRepoBuildResponse(
    val timestamp: LocalDateTime,
    val totalOperations: Int
)
