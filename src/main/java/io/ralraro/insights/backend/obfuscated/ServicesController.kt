/*
 * Exposes two read endpoints for an organization's services as of a single point in time: a
 * dependency graph and a flat listing. Both take the same request type and convert its end date to
 * a UTC local date-time. Each passes that date, the org id and the branch to its own service and
 * returns the resulting list with 200 OK. Both endpoints are timed, audited and guarded by the
 * same pre-authorization rule.
 */
package io.ralraro.insights.backend.obfuscated

import io.micrometer.core.annotation.Timed
import io.ralraro.insights.backend.internal.models.dtos.request.LatestOrgDataRequest
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNode
import io.ralraro.insights.backend.internal.models.dtos.response.servicelisting.ServiceListing
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.media.ArraySchema
import io.swagger.v3.oas.annotations.media.Content
import io.swagger.v3.oas.annotations.media.Schema
import io.swagger.v3.oas.annotations.responses.ApiResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.Authentication
import org.springframework.security.core.parameters.P
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@Qualifier("ralraro.Services")
class ServicesController(
    private val serviceGraphService: DependencyGraphService,
    private val serviceListingService: ServiceListingService
) {
    /**
     * The request parameter has no body annotation, so Spring binds it from the query parameters.
     */
    @GetMapping("/api/contracts/serviceGraph")
    @Timed(value = "ralraro.services.graph", description = "Time taken to get service dependency graph")
    @Operation(summary = "Get service dependency graph", description = "Returns a graph of service dependencies")
    @ApiResponse(
        description = "Successfully retrieved service dependency graph",
        responseCode = "200",
        content = [
            Content(
                mediaType = "application/json",
                array = ArraySchema(
                    schema = Schema(implementation = ServiceNode::class)
                )
            )
        ]
    )
    /**
     * Demo orgs are open to any caller, including unauthenticated ones, hence the nullable
     * authentication. Other orgs require canViewOrg for the caller.
     */
    @Audited
    @PreAuthorize("@authenticationService.isDemoOrg(#request.orgId) or @authenticationService.canViewOrg(authentication, #request.orgId)")
    fun getServiceGraph(
        @P("authentication") authentication: Authentication?,
        @P("request") request: LatestOrgDataRequest
    ): ResponseEntity<List<ServiceNode>> {
        // Only the end date is used, so the graph is built for one moment rather than a
        // start-to-end window.
        return ResponseEntity.ok(
            serviceGraphService.buildServiceGraph(
                request.orgId,
                request.endDate.toUtcLocalDateTime(),
                request.branch
            )
        )
    }

    @GetMapping("/api/contracts/serviceListing")
    @Timed(value = "ralraro.services.listing", description = "Time taken to get service listing")
    @Operation(summary = "Get service listing", description = "Returns a list of services with their details")
    @ApiResponse(
        description = "Successfully retrieved service listing",
        responseCode = "200",
        content = [
            Content(
                mediaType = "application/json",
                array = ArraySchema(
                    schema = Schema(implementation = ServiceListing::class)
                )
            )
        ]
    )
    /**
     * Same access rule as the graph endpoint; keep the two rules in step if either one changes.
     */
    @Audited
    @PreAuthorize("@authenticationService.isDemoOrg(#request.orgId) or @authenticationService.canViewOrg(authentication, #request.orgId)")
    fun getServiceListing(
        @P("authentication") authentication: Authentication?,
        @P("request") request: LatestOrgDataRequest
    ): ResponseEntity<List<ServiceListing>> {
        // The arguments match the graph call, so both views answer for the same org, moment and
        // branch.
        return ResponseEntity.ok(
            serviceListingService.listServices(
                request.orgId,
                request.endDate.toUtcLocalDateTime(),
                request.branch
            )
        )
    }
}
