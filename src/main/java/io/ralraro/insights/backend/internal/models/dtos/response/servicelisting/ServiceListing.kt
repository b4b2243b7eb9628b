/*
 * One service as its latest build describes it, with the specifications it provides and consumes.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicelisting

import java.time.LocalDateTime

data class ServiceListing(
    val name: String,
    val serviceId: String,
    val ralraroConfigPath: String,
    val repoId: String,
    val repoUrl: String,
    val branch: String,
    val lastBuildTs: LocalDateTime,
    val providedSpecifications: List<ServiceListingSpecification>,
    val consumedSpecifications: List<ServiceListingSpecification>
)

// operationCount is every operation the build listed for the spec; usedOperationCount those
// tested or stubbed at least once.
data class ServiceListingSpecification(
    val specId: String,
    val specPath: String,
    val specType: String,
    val serviceType: String,
    val operationCount: Int,
    val usedOperationCount: Int
)
