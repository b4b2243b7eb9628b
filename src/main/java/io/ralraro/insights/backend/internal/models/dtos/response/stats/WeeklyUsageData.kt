/*
 * Usage counts by key for one week, with the week's start date and week number.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.stats

import java.time.LocalDate

data class WeeklyUsageData(
    val weekStartDate: LocalDate,
    val weekNumber: Int,
    val usageData: Map<String, Long>
)
