/*
 * The builds of one repository, newest first. Each build is the service row that one build report
 * stored; its id is the serviceId that the test data and mock usage endpoints take.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

import java.time.LocalDateTime

data class BuildListResponse(
    val builds: List<BuildSummary>
)

data class BuildSummary(
    val serviceId: Long,
    val repoId: String,
    val repoName: String,
    val repoUrl: String,
    val branchName: String,
    val ralraroConfigPath: String,
    val buildTs: LocalDateTime,
    val specifications: List<BuildSpecification>
)

data class BuildSpecification(
    val specId: String,
    val specPath: String,
    val specType: String,
    val serviceType: String,
    val mode: String,
    val operationCount: Int
)
