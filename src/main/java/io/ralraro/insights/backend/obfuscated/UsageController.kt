/*
 * Accepts usage reports for an organization and serves weekly usage and usage labels. Each
 * reported usage is flattened into a feature-to-amount map and recorded, together with its labels,
 * through the stats service. Reads go to the stats service or to the label store. Write endpoints
 * answer 202 Accepted with no body, and reads return what their source gives with 200 OK.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.license.core.dto.Usage
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.format.annotation.DateTimeFormat
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import java.time.LocalDate

@RestController
@Qualifier("ralraro.UsageController")
class UsageController(
    private val usageService: UsageStatsService,
    private val labelStore: OrgUsageLabelStore
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Single-report form that records exactly as one element of the bulk endpoint would.
     */
    @Deprecated("use #bulkConsume instead", level = DeprecationLevel.WARNING)
    @Timed(value = "ralraro.usage.consumption", description = "Time taken to process usage consumption")
    @PostMapping("/api/orgs/{orgId}/consume")
    fun recordUsage(@PathVariable("orgId") orgId: String, @RequestBody usage: Usage): ResponseEntity<Void> {
        // associate keeps the last value for a repeated feature, so duplicates in one report do
        // not add up: two "api" entries of 3 and 5 record 5.
        val consumed = usage.consumption.associate { it.feature to it.used }
        usageService.recordUsage(orgId, consumed, usage.labels)
        logger.debug("Usage recorded for org {}: {}", orgId, consumed)
        return ResponseEntity.accepted().build()
    }

    @Timed(value = "ralraro.usage.bulkConsumption", description = "Time taken to process bulk usage consumption")
    @PostMapping("/api/orgs/{orgId}/consume/bulk")
    fun recordBulkUsage(@PathVariable("orgId") orgId: String, @RequestBody usages: List<Usage>): ResponseEntity<Void> {
        // Reports are recorded one at a time, in list order. If one throws, earlier reports stay
        // recorded and the rest are skipped.
        usages.forEach { usage ->
            val consumed = usage.consumption.associate { it.feature to it.used }
            usageService.recordUsage(orgId, consumed, usage.labels)
            logger.debug("Bulk usage recorded for org {}: {}", orgId, consumed)
        }
        return ResponseEntity.accepted().build()
    }

    @GetMapping("/api/orgs/{orgId}/usage/weekly")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    @Timed(value = "ralraro.usage.weekly", description = "Time taken to query weekly usage data")
    fun getWeeklyUsage(
        @P("orgId") @PathVariable(name = "orgId") orgId: String,
        @RequestParam(name = "startDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) startDate: LocalDate,
        @RequestParam(name = "endDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) endDate: LocalDate,
        @P("authentication") authentication: Authentication,
        @RequestParam(name = "label", required = false) label: String? = null
    ): ResponseEntity<*> {
        // The body type is left open, so whatever the stats service returns is serialized as is.
        return ResponseEntity.ok(usageService.getWeeklyUsage(orgId, startDate, endDate, label))
    }

    @GetMapping("/api/orgs/{orgId}/usage/labels")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getUsageLabels(
        @P("orgId") @PathVariable(name = "orgId") orgId: String,
        @P("authentication") authentication: Authentication
    ): ResponseEntity<*> {
        // Labels come from the separate label store, not from the stats service.
        return ResponseEntity.ok(labelStore.getLabels(orgId))
    }
}
