/*
 * Records incoming build reports and reports per-day build counts for an organization.
 * saveBuildReport validates the report, applies a usage limit for trial licenses, and then takes
 * one of two paths: a report with a central repo section becomes a CentralRepoBuild row plus a
 * central repo row, and any other report becomes a ServiceBuild row, optionally followed by a
 * service row and test data. The private save helpers each serialize or map the report and return
 * the generated id that the next step links to. getDailyBuildCounts looks up the organization by
 * its id and queries both build tables for the same range.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import io.ralraro.insights.backend.internal.models.domain.DailyBuildCountResponse
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicenseType
import io.ralraro.license.core.LicensedProduct

import jakarta.transaction.Transactional

import java.time.LocalDateTime
import java.util.UUID

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.BuildReportService")
class BuildReportService(
    private val centralRepoBuildRepository: CentralRepoBuildRepository,
    private val centralRepoRepository: CentralRepoRepository,
    private val centralRepoMapper: CentralRepoMapper,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val serviceRepository: ServiceRepository,
    private val serviceMapper: ServiceMapper,
    private val testDataService: BuildTestDataService,
    private val organizationService: OrganizationService
) {
    /**
     * Called only from the branch where ralraroCentralRepoReport is non-null, which the non-null
     * assertion on the serialized string relies on.
     */
    private fun saveCentralRepoBuild(buildReport: BuildReport): Long {
        val ralraroReportJSONString = toJsonString(buildReport.ralraroCentralRepoReport)
        val centralRepoBuild = CentralRepoBuild(
            orgId = buildReport.orgId,
            repoId = buildReport.repoId,
            repo = buildReport.repo,
            repoUrl = normalizeGitUrl(buildReport.repoUrl),
            branchName = buildReport.branchName,
            ralraroReportJSON = ralraroReportJSONString!!,
            ralraroReportCreatedAt = buildReport.createdAt.toUtcLocalDateTime(),
        )
        // Returns the generated id, which saveCentralRepo stores on the central repo row.
        return centralRepoBuildRepository.save(centralRepoBuild).id
    }

    /**
     * Every save below runs in one transaction, so the build row, the repo or service row and the
     * test data are committed together.
     */
    @Transactional
    fun saveBuildReport(buildReport: BuildReport, licenseId: UUID?, sourceIp: String): Long {
        // Validation runs before the license lookup and before any write.
        buildReport.validate()
        val jwtPayloadLicense = LicenseResolver.license(RalraroPublicKeyLocator.getPublicKey(), "https://insights.ralraro.io")
        // Trial licenses are limited by the total number of builds and operations recorded so far
        if (jwtPayloadLicense.licenseType == LicenseType.TRIAL) {
            // The range from LocalDateTime.MIN to now covers every build the organization has
            // recorded up to this call.
            val currentBuildCount = centralRepoRepository.countBuildsBetween(buildReport.orgId, LocalDateTime.MIN, LocalDateTime.now())
            val operationCounts = serviceRepository.getOperationCounts(buildReport.orgId, LocalDateTime.MIN, LocalDateTime.now())
            // Usage is builds plus tested plus stubbed operations. For example, 3 builds, 10
            // tested and 5 stubbed operations give 18.
            val totalUsage = currentBuildCount + operationCounts.testedOperationsCount + operationCounts.stubbedOperationsCount
            jwtPayloadLicense.exceedsLimit(totalUsage, LicensedProduct.INSIGHTS)
        }

        // The central repo path returns the central repo row id. The service path returns the
        // service build id, not the service id.
        return if (buildReport.ralraroCentralRepoReport != null) {
            val ralraroCentralRepoBuildId = saveCentralRepoBuild(buildReport)
            saveCentralRepo(buildReport, ralraroCentralRepoBuildId)
        } else {
            val ralraroServiceBuildId = saveServiceBuild(buildReport)
            // Without a config path no service row is saved, so test data is skipped as well,
            // because it needs a service id.
            if (buildReport.ralraroConfigPath != null) {
                val serviceId = saveService(buildReport, ralraroServiceBuildId)
                // Test data is saved when at least one of test data or config is present. Metadata
                // alone does not trigger a save.
                if (buildReport.ralraroTestData != null || buildReport.ralraroConfig != null) {
                    testDataService.saveTestData(serviceId, buildReport, licenseId, sourceIp)
                }
            }
            ralraroServiceBuildId
        }
    }

    /**
     * Links the mapped central repo to the build saved just before it.
     */
    private fun saveCentralRepo(buildReport: BuildReport, centralRepoBuildId: Long): Long {
        val centralRepo = centralRepoMapper.toCentralRepo(buildReport, centralRepoBuildId)
        return centralRepoRepository.save(centralRepo)
    }

    private fun saveServiceBuild(buildReport: BuildReport): Long {
        // Coverage and stub usage are serialized separately and stored in their own columns of the
        // same row.
        val ralraroReportJSONString = toJsonString(buildReport.ralraroCoverage)
        val ralraroStubUsageJSONString = toJsonString(buildReport.ralraroStubUsage)
        val serviceBuild = ServiceBuild(
            orgId = buildReport.orgId,
            repoId = buildReport.repoId,
            repoUrl = normalizeGitUrl(buildReport.repoUrl),
            repo = buildReport.repo,
            branchName = buildReport.branchName,
            ralraroReportJSON = ralraroReportJSONString,
            ralraroStubUsageJSON = ralraroStubUsageJSONString,
            ralraroReportCreatedAt = buildReport.createdAt.toUtcLocalDateTime(),
        )
        return serviceBuildRepository.save(serviceBuild).id
    }

    /**
     * serviceBuildId is the id returned by saveServiceBuild, which the mapper links to the service.
     */
    private fun saveService(
        buildReport: BuildReport,
        serviceBuildId: Long
    ): Long {
        val service = serviceMapper.toService(buildReport, serviceBuildId)
        return serviceRepository.save(service)
    }

    /**
     * The organization is looked up once, and its id is used for both queries.
     */
    fun getDailyBuildCounts(organizationId: String, startDateTime: LocalDateTime, endDateTime: LocalDateTime): DailyBuildCountResponse {
        val orgId = organizationService.getOrgInfo(organizationId).id
        // Central repo builds and service builds are counted per day by separate queries over the
        // same date range.
        return DailyBuildCountResponse(
            centralRepoBuildCount = centralRepoBuildRepository.findDailyBuildCounts(orgId, startDateTime, endDateTime),
            serviceBuildCount = serviceBuildRepository.findDailyBuildCounts(orgId, startDateTime, endDateTime)
        )
    }
}
