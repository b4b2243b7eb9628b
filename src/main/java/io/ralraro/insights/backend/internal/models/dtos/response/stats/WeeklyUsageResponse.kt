/*
 * An organization's weekly usage, with the requested start and end dates returned beside the
 * weeks.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.stats

import java.time.LocalDate

data class WeeklyUsageResponse(
    val orgId: String,
    val requestedStartDate: LocalDate,
    val requestedEndDate: LocalDate,
    val weeks: List<WeeklyUsageData>
)
