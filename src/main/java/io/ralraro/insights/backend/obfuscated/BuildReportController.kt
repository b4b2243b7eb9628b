/*
 * Accepts build reports posted with a license header and serves per-day build counts for an
 * organization. Ingestion validates the body, checks that the header's license belongs to the
 * report's org, logs address headers, then hands the report, parsed service-account id and peer IP
 * to BuildReportService. The daily endpoint widens a date range to whole days before querying that
 * service.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import jakarta.servlet.http.HttpServletRequest
import jakarta.validation.Valid
import java.time.LocalDate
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
import org.springframework.web.bind.annotation.RequestHeader
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.BuildReport")
class BuildReportController(
    private val buildReportService: BuildReportService,
) {
    /**
     * The logger is named after the BuildReport class, so these lines appear under that category.
     */
    private val logger = LoggerFactory.getLogger(BuildReport::class.java)

    @PostMapping(value = ["/api/github-build-report", "/api/build-report"])
    @Timed(value = "ralraro.builds.ingestion", description = "Time taken to process build reports")
    @PreAuthorize("@authenticationService.validateServiceAccountLicenseBelongsToOrg(#authorization, #report.orgId)")
    fun ingestBuildReport(
        @P("authorization")
        @RequestHeader("authorization", required = false) authorization: String?,
        @P("report")
        @Valid @RequestBody report: BuildReport,
        request: HttpServletRequest,
    ): ResponseEntity<*> {
        logRequestInfo(request)
        val startTime = System.currentTimeMillis()
        // The header checked above is parsed again to get the service-account id stored with the
        // report.
        val serviceAccountId = OrgAuthorizationService.parseLicenseHeader(authorization)
        // remoteAddr is the directly connected peer; the forwarded headers are only logged, not
        // saved.
        val ip = request.remoteAddr
        buildReportService.saveBuildReport(report, serviceAccountId, ip)
        
        logger.info("[controller] saveBuildReport - orgId: ${report.orgId}, repoId: ${report.repoId}, duration: ${System.currentTimeMillis() - startTime}ms")
        
        return ResponseEntity.ok("ok")
    }

    @GetMapping("/api/orgs/{orgId}/builds/daily")
    @PreAuthorize("@authenticationService.canSeeOrgConfig(authentication, #orgId)")
    fun getDailyBuildCounts(
        @P("authentication") authentication: Authentication,
        @P("orgId") @PathVariable("orgId") orgId: String,
        @RequestParam("startDate")
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) startDate: LocalDate = LocalDate.now().minusMonths(1),
        @RequestParam("endDate")
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) endDate: LocalDate = LocalDate.now(),
    ): ResponseEntity<*> {
        // startDate from 00:00:00 to endDate at 23:59:59, so equal dates span exactly that one
        // day.
        val startTime = startDate.atStartOfDay()
        val endTime = endDate.atTime(23, 59, 59)
        
        return ResponseEntity.ok(buildReportService.getDailyBuildCounts(orgId, startTime, endTime))
    }

    private fun logRequestInfo(request: HttpServletRequest) {
        // A header that is absent is logged as null.
        logger.info(
            "[controller] Incoming request IP info - X-Forwarded-For: {} | X-Real-Ip: {} | remoteAddr: {}",
            request.getHeader("X-Forwarded-For"),
            request.getHeader("X-Real-Ip"),
            request.remoteAddr
        )
    }
}
