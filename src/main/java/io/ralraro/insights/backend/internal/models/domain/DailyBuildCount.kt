/*
 * Build counts per calendar day, given separately for central-repository builds and service
 * builds.
 */
package io.ralraro.insights.backend.internal.models.domain

import java.time.LocalDate

interface DailyBuildCount {
    val date: LocalDate
    val count: Long
}

data class DailyBuildCountResponse(
    val centralRepoBuildCount: List<DailyBuildCount>,
    val serviceBuildCount: List<DailyBuildCount>
)
