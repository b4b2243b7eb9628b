/*
 * Stores per-metric usage counts for an organization and reads them back as weekly totals.
 * `recordUsage` turns a map of counts into one record per metric and passes them to the dump
 * service with a minute-truncated timestamp. `getWeeklyUsage` asks the `org_usage` table for daily
 * sums per metric, optionally filtered by a label. It then walks the requested range in calendar
 * weeks, building one zero-filled metric map per week.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyUsageData
import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyUsageResponse
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Service
import java.sql.Date
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.WeekFields
import java.util.Locale

@Service
class UsageStatsService(
    private val jdbcTemplate: NamedParameterJdbcTemplate,
    private val orgUsageDumpService: OrgUsageDumpService
) {


    fun recordUsage(orgId: String, counts: Map<String, Int>, labels: Collection<String>) {
        val usageRecords = counts.map {
            // Each map entry becomes its own record, and every record carries the same label set.
            UsageRecord(orgId = orgId, metric = it.key, delta = it.value.toLong(), labels = toUsageLabels(labels))
        }
        // Seconds and nanoseconds are dropped, so all calls within one minute hand the dump the
        // same timestamp.
        val time = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)
        orgUsageDumpService.insertUsageRecords(usageRecords, time)
    }

    // Weekly usage calculation with date range and optional label filter
    fun getWeeklyUsage(
        orgId: String, 
        startDate: LocalDate, 
        endDate: LocalDate, 
        label: String? = null
    ): WeeklyUsageResponse {
        val startDateTime = startDate.atStartOfDay()
        // The upper bound is exclusive, so every timestamp on endDate up to midnight is counted.
        val endDateTime = endDate.plusDays(1).atStartOfDay() // Include the end date
        
        // `JSON_CONTAINS` with `JSON_QUOTE` keeps only rows whose JSON labels array holds
        // label as a string element.
        val labelFilter = if (!label.isNullOrBlank()) {
            "AND JSON_CONTAINS(labels, JSON_QUOTE(:label))"
        } else ""
        
        val sql = """
            SELECT 
                DATE(ts) as usage_date,
                metric,
                SUM(delta) as daily_total
            FROM org_usage
            WHERE org_id = :orgId AND ts >= :startTime AND ts < :endTime
            ${labelFilter}
            GROUP BY DATE(ts), metric
            ORDER BY usage_date
            """
        
        val params = mutableMapOf<String, Any>(
            "orgId" to orgId,
            "startTime" to startDateTime,
            "endTime" to endDateTime
        )
        
        // This must use the same test as the filter above, because the `:label` placeholder only
        // appears when this parameter is bound.
        if (!label.isNullOrBlank()) {
            params["label"] = label
        }
        
        val results = try {
            jdbcTemplate.queryForList(sql, params)
        } catch (e: EmptyResultDataAccessException) {
            emptyList()
        }
        
        // Group by date and aggregate
        val dailyUsage = results.groupBy { 
            (it["usage_date"] as Date).toLocalDate() 
        }.mapValues { dayData ->
            dayData.value.associate { 
                // SQL groups by date and metric, so each metric appears at most once per day.
                // `SUM` may return a decimal type, which is why the value is read through
                // `Number`.
                it["metric"] as String to (it["daily_total"] as Number).toLong()
            }
        }
        
        // Calculate weekly totals
        val weeks = mutableListOf<WeeklyUsageData>()
        // The first day of the week comes from the JVM default locale, so week boundaries differ
        // between, say, Sunday-start and Monday-start locales.
        val weekFields = WeekFields.of(Locale.getDefault())
        
        // Metrics with no rows anywhere in the range never appear. Every metric that does appear
        // gets a key in every week, with 0 where the week had no usage.
        val metrics = results.map { it["metric"] as String }.distinct().sorted()
        
        var currentDate = startDate
        var weekNumber = 0
        
        // Take Monday-start weeks, a start on a Wednesday and an end ten days later. Week 0 runs
        // from the Monday before the start to the following Sunday. Week 1 begins the next Monday,
        // after which the loop stops, giving two weeks.
        while (!currentDate.isAfter(endDate)) {
            // Determine the start of the current week
            val weekStart = currentDate.with(weekFields.dayOfWeek(), 1)
            val weekEnd = weekStart.plusDays(6)
            
            val weeklyData = mutableMapOf<String, Long>()

            // Initialize all metrics with 0
            metrics.forEach { metric ->
                weeklyData[metric] = 0L
            }
            
            // Sum up data for this week (only within the requested date range)
            var dayInWeek = weekStart
            // Days of the first week that fall before startDate have no rows, because the query
            // excluded them. Days after endDate are cut off here.
            while (!dayInWeek.isAfter(weekEnd) && !dayInWeek.isAfter(endDate)) {
                dailyUsage[dayInWeek]?.forEach { (metric, count) ->
                    weeklyData[metric] = weeklyData[metric]!! + count
                }
                dayInWeek = dayInWeek.plusDays(1)
            }
            
            weeks.add(
                WeeklyUsageData(
                    weekStartDate = weekStart,
                    weekNumber = weekNumber,
                    usageData = weeklyData
                )
            )

            // Move to next week
            currentDate = weekEnd.plusDays(1)
            weekNumber++
        }
        
        return WeeklyUsageResponse(
            orgId = orgId,
            requestedStartDate = startDate,
            requestedEndDate = endDate,
            weeks = weeks
        )
    }
}
