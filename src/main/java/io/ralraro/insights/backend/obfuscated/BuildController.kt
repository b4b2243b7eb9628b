/*
 * Serves read-only build data for an organization: build lists for a repository, per-service test
 * data, mock usage per spec, and the latest central-repository build for a set of specs. Each
 * handler is a thin pass-through to BuildService or BuildTestDataService, holding no state beyond
 * the logger. Every endpoint carries the same PreAuthorize expression, evaluated before the method
 * body, which admits a request when either isDemoOrg or canViewOrg returns true for the orgId. Two
 * handlers also time their service call and log the duration with the result size, alongside the
 * @Timed metric.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.insights.backend.internal.models.dtos.response.BuildListResponse
import io.ralraro.insights.backend.internal.models.dtos.response.BuildTestDataResponse
import io.ralraro.insights.backend.internal.models.dtos.response.centralrepo.LatestCentralRepoBuildResponse
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockServiceSpecificationOperationResponse
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.Parameter
import io.swagger.v3.oas.annotations.media.Content
import io.swagger.v3.oas.annotations.media.Schema
import io.swagger.v3.oas.annotations.responses.ApiResponse
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api")
@Qualifier("ralraro.BuildDetailsController")
class BuildController(
    private val buildService: BuildService,
    private val buildTestDataService: BuildTestDataService
) {
    private val logger = LoggerFactory.getLogger(BuildController::class.java)

    /**
     * Lists builds of one repository within an organization, capped by limit.
     */
    @GetMapping("/builds")
    @Timed(value = "ralraro.builds.list", description = "Time taken to list builds")
    @Operation(summary = "Get builds for service", description = "Returns a list of builds for a specific service")
    @ApiResponse(
        responseCode = "200",
        description = "Successfully retrieved builds",
        content = [Content(mediaType = "application/json", schema = Schema(implementation = BuildListResponse::class))]
    )
    @Audited
    @PreAuthorize("@authenticationService.isDemoOrg(#orgId) or @authenticationService.canViewOrg(authentication, #orgId)")
    fun getBuilds(
        @P("authentication") authentication: Authentication?,
        @RequestParam("repoId") repoId: String,
        @P("orgId")
        @RequestParam("orgId") orgId: String,
        @RequestParam(name = "limit", defaultValue = "50") limit: Int,
        @RequestParam(name = "specIds", required = false) specIds: List<String>? = null,
        @RequestParam(name = "mode", required = false) mode: String? = null
    ): ResponseEntity<BuildListResponse> {
        // limit defaults to 50 when absent; specIds and mode stay null when absent and are passed
        // unchanged to listBuilds.
        val startTime = System.currentTimeMillis()
        val response = buildService.listBuilds(repoId, orgId, limit, mode, specIds)
        // Wall-clock milliseconds around the service call only, so binding and the access check
        // are excluded: a start of 1000 and an end of 1240 logs 240ms.
        val duration = System.currentTimeMillis() - startTime
        
        logger.info("[controller] getBuildsForService - orgId: $orgId, repoId: $repoId, duration: ${duration}ms, builds: ${response.builds.size}")
        
        return ResponseEntity.ok(response)
    }

    @GetMapping("/builds/{serviceId}")
    @Timed(value = "ralraro.builds.test-data", description = "Time taken to get build test data")
    @Operation(summary = "Get build test data", description = "Returns test data for a specific build")
    @ApiResponse(
        responseCode = "200",
        description = "Successfully retrieved build test data",
        content = [Content(
            mediaType = "application/json",
            schema = Schema(implementation = BuildTestDataResponse::class)
        )]
    )
    /**
     * serviceId is bound from the path as a Long, so a non-numeric segment fails conversion before
     * the method runs.
     */
    @Audited
    @Parameter(name = "serviceId", description = "ID of the service", required = true)
    @PreAuthorize("@authenticationService.isDemoOrg(#orgId) or @authenticationService.canViewOrg(authentication, #orgId)")
    fun getBuildTestData(
        @P("authentication") authentication: Authentication?,
        @PathVariable("serviceId") serviceId: Long,
        @P("orgId")
        @RequestParam("orgId") orgId: String,
    ): ResponseEntity<BuildTestDataResponse> {
        val startTime = System.currentTimeMillis()
        // Same timing pattern as getBuilds, logging the number of testDataRecords instead of
        // builds.
        val response = buildTestDataService.getTestData(serviceId, orgId)
        val duration = System.currentTimeMillis() - startTime
        
        logger.info("[controller] getBuildTestData - orgId: $orgId, serviceId: $serviceId, duration: ${duration}ms, records: ${response.testDataRecords.size}")
        
        return ResponseEntity.ok(response)
    }

    @GetMapping("/builds/{serviceId}/specs/{specId}/mockUsage")
    @Timed(value = "ralraro.services.mock-usage", description = "Time taken to get mock usage")
    @Operation(summary = "Get mock usage", description = "Returns mock usage for a specific build")
    @ApiResponse(
        responseCode = "200",
        description = "Successfully retrieved mock usage",
        content = [Content(
            mediaType = "application/json",
            schema = Schema(implementation = MockServiceSpecificationOperationResponse::class)
        )]
    )
    /**
     * Both path variables and the orgId query parameter go straight to getMockUsage, and the
     * result is returned without timing or logging.
     */
    @PreAuthorize("@authenticationService.isDemoOrg(#orgId) or @authenticationService.canViewOrg(authentication, #orgId)")
    fun getMockUsage(
        @P("authentication") authentication: Authentication?,
        @PathVariable("serviceId") serviceId: Long,
        @PathVariable("specId") specId: String,
        @P("orgId")
        @RequestParam("orgId") orgId: String
    ): ResponseEntity<MockServiceSpecificationOperationResponse> {
        return ResponseEntity.ok(buildService.getMockUsage(serviceId, specId, orgId))
    }

    @GetMapping("/centralRepo/latestBuild")
    @Timed(value = "ralraro.centralrepo.latest-build", description = "Time taken to get latest central repo build info")
    @Operation(summary = "Get latest central repository build info", description = "Returns the timestamp and total operations for the latest central repo build matching the given specs")
    @ApiResponse(
        responseCode = "200",
        description = "Successfully retrieved latest central repo build info",
        content = [Content(
            mediaType = "application/json",
            schema = Schema(implementation = LatestCentralRepoBuildResponse::class)
        )]
    )
    /**
     * specIds is required here, unlike in getBuilds, so a request without it fails binding with
     * 400 before the access check; the list may be sent as repeated parameters or comma-separated.
     */
    @Audited
    @PreAuthorize("@authenticationService.isDemoOrg(#orgId) or @authenticationService.canViewOrg(authentication, #orgId)")
    fun getLatestCentralRepoBuild(
        @P("authentication") authentication: Authentication?,
        @P("orgId")
        @RequestParam("orgId") orgId: String,
        @RequestParam("specIds") specIds: List<String>,
        @RequestParam(name = "branch", required = false) branch: String? = null
    ): ResponseEntity<LatestCentralRepoBuildResponse> {
        // branch stays null when omitted and is passed on as null.
        return ResponseEntity.ok(buildService.getLatestCentralRepoBuild(orgId, specIds, branch))
    }
}
