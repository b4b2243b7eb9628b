/*
 * The report that CI posts after a build: the repository and branch it ran on, and either the
 * service's API coverage and stub usage or a central contract repository's specifications.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.BadRequestException
import java.time.ZonedDateTime

/**
 * Each of the three report lists may be null, as may the free-form ralraroTestData, ralraroConfig
 * and metadata fields. Only the five identity strings are checked, by validate.
 */
data class BuildReport(
    val orgId: String,
    val repoId: String,
    val repo: String,
    val repoUrl: String,
    val branchName: String,
    val createdAt: ZonedDateTime,
    val ralraroCoverage: List<ApiCoverageRecord>? = null,
    val ralraroStubUsage: List<StubUsageRecord>? = null,
    val ralraroCentralRepoReport: List<CentralRepoRecord>? = null,
    val ralraroConfigPath: String? = null,
    val ralraroTestData: Any? = null,
    val ralraroConfig: Any? = null,
    val metadata: Any? = null,
) {
    /**
     * Throws BadRequestException for the first blank field in the listed order, so the message
     * names one field only. For example, a blank repo and a blank branchName together report just
     * repo. Blank also covers strings made only of whitespace.
     */
    fun validate() {
        listOf("orgId" to orgId, "repoId" to repoId, "repo" to repo, "repoUrl" to repoUrl, "branchName" to branchName)
            .filter { it.second.isBlank() }
            .forEach { throw BadRequestException("${it.first} must not be blank") }
    }
}

/**
 * Coverage of one specification. Repository and branch are optional here, unlike on BuildReport,
 * and operations defaults to empty when the JSON leaves it out.
 */
data class ApiCoverageRecord(
    val repository: String? = null,
    val branch: String? = null,
    val specification: String,
    val specType: String,
    val serviceType: String,
    val specId: String? = null,
    val operations: List<ApiCoverageOperation> = emptyList(),
)

/**
 * Stub usage of one specification. It is shaped like ApiCoverageRecord but holds stub-usage
 * operations.
 */
data class StubUsageRecord(
    val repository: String? = null,
    val branch: String? = null,
    val specification: String,
    val specType: String,
    val serviceType: String,
    val specId: String? = null,
    val operations: List<StubUsageOperation> = emptyList(),
)

/**
 * A specification from a central contract repository. It has no repository, branch or serviceType,
 * and its operations carry no counts.
 */
data class CentralRepoRecord(
    val specification: String,
    val specType: String,
    val specId: String? = null,
    val operations: List<CentralRepoOperation> = emptyList(),
)
