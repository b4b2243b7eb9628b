/*
 * Serves contract statistics over HTTP for one organization, time window and branch. Both request
 * dates are converted to UTC local date-times and passed, with the org id and branch, to the stats
 * service. Its result comes back as 200 OK. Access is checked before the method body runs, and
 * each call is timed and audited.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.insights.backend.internal.models.dtos.request.OrgDataRequest
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractStats
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.media.Content
import io.swagger.v3.oas.annotations.media.Schema
import io.swagger.v3.oas.annotations.responses.ApiResponse
import io.swagger.v3.oas.annotations.tags.Tag
import org.springdoc.core.annotations.ParameterObject
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.Stats")
@Tag(name = "Stats", description = "API for retrieving contract and operation statistics")
class ContractStatsController(private val contractStatsService: ContractStatsService) {
    @Timed(value = "ralraro.stats.contract", description = "Time taken to get contract stats")
    @GetMapping("/api/contracts")
    @Operation(summary = "Get contract statistics", description = "Returns contract statistics for a given organization and time window")
    @ApiResponse(
        description = "Successful operation",
        responseCode = "200",
        content = [Content(mediaType = "application/json", schema = Schema(implementation = ContractStats::class))]
    )
    /**
     * Demo orgs pass without any user check, which is why authentication may be null. Any other
     * org needs canViewOrg to grant the caller access to request.orgId.
     */
    @Audited
    @PreAuthorize("@authenticationService.isDemoOrg(#request.orgId) or @authenticationService.canViewOrg(authentication, #request.orgId)")
    fun getContractStats(
        @P("authentication") authentication: Authentication?,
        @ParameterObject @P("request") request: OrgDataRequest
    ): ResponseEntity<ContractStats> {
        // Both bounds go through the same UTC conversion, so the window is read in a single time
        // base. The branch is passed on unchanged.
        return ResponseEntity.ok(
            contractStatsService.getContractStats(
                request.orgId,
                request.startDate.toUtcLocalDateTime(),
                request.endDate.toUtcLocalDateTime(),
                request.branch
            )
        )
    }
}
