/*
 * Reads back what build-report ingestion stored: the builds of a repository, the stub usage of one
 * specification in one service build, and the latest central-repository build holding given
 * specifications. Every query is limited to the organization asked about.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.dtos.response.BuildListResponse
import io.ralraro.insights.backend.internal.models.dtos.response.BuildSpecification
import io.ralraro.insights.backend.internal.models.dtos.response.BuildSummary
import io.ralraro.insights.backend.internal.models.dtos.response.centralrepo.LatestCentralRepoBuildResponse
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockOperationUsage
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockServiceSpecificationOperationResponse
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.EntityManager
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.transaction.annotation.Transactional

@org.springframework.stereotype.Service
@Qualifier("ralraro.BuildService")
class BuildService(private val entityManager: EntityManager) {
    /**
     * The org's builds of the repository, newest first and at most limit. Given specIds keep the
     * builds with a specification among them; a given mode ("provide" or "consume") keeps the
     * builds with a specification in that mode, and with both, one specification must match both.
     */
    @Transactional(readOnly = true)
    fun listBuilds(repoId: String, orgId: String, limit: Int, mode: String?, specIds: List<String>?): BuildListResponse {
        val specMode = mode?.let { m -> SpecMode.entries.firstOrNull { it.value.equals(m, ignoreCase = true) } ?: throw BadRequestException("Unknown mode: $m") }
        val specFilters = listOfNotNull(specMode?.let { "sp.mode = :mode" }, specIds?.let { "sp.specId IN :specIds" })
        val specClause = if (specFilters.isEmpty()) "" else
            "AND EXISTS (SELECT sp FROM ServiceSpecification sp WHERE sp.service = s AND ${specFilters.joinToString(" AND ")})"
        val query = entityManager.createQuery(
            "SELECT s FROM Service s WHERE s.orgId = :orgId AND s.repoId = :repoId $specClause ORDER BY s.buildTs DESC, s.id DESC",
            Service::class.java
        ).setParameter("orgId", orgId).setParameter("repoId", repoId).setMaxResults(limit)
        specMode?.let { query.setParameter("mode", it) }
        specIds?.let { query.setParameter("specIds", it) }
        return BuildListResponse(query.resultList.map { it.toSummary() })
    }

    /**
     * The stubbed operations of specId in the org's service build serviceId, ordered by key; an
     * unknown build, or a spec that build does not stub, gives 404.
     */
    @Transactional(readOnly = true)
    fun getMockUsage(serviceId: Long, specId: String, orgId: String): MockServiceSpecificationOperationResponse {
        val specification = entityManager.createQuery(
            """
            SELECT sp FROM ServiceSpecification sp
            WHERE sp.service.id = :serviceId AND sp.service.orgId = :orgId AND sp.specId = :specId AND sp.mode = :mode
            """, ServiceSpecification::class.java
        ).setParameter("serviceId", serviceId).setParameter("orgId", orgId).setParameter("specId", specId)
            .setParameter("mode", SpecMode.CONSUME).resultList.firstOrNull()
            ?: throw NotFoundException("No stub usage of spec $specId in service $serviceId")
        val operations = specification.operations.sortedBy { it.operationKey }.map {
            MockOperationUsage(
                operationKey = it.operationKey,
                type = it.type,
                path = it.path,
                method = it.method,
                responseCode = it.responseCode,
                operation = it.asyncOperation,
                channel = it.asyncChannel,
                action = it.asyncAction,
                count = it.count
            )
        }
        return MockServiceSpecificationOperationResponse(serviceId, specId, operations)
    }

    /**
     * The org's newest central-repo build (on branch when given) holding any of specIds, with the
     * number of operations in those of its specifications; none gives 404.
     */
    @Transactional(readOnly = true)
    fun getLatestCentralRepoBuild(orgId: String, specIds: List<String>, branch: String?): LatestCentralRepoBuildResponse {
        val centralRepo = entityManager.createQuery(
            """
            SELECT c FROM CentralRepo c
            WHERE c.orgId = :orgId AND (:branch IS NULL OR c.branchName = :branch)
            AND EXISTS (SELECT sp FROM CentralRepoSpecification sp WHERE sp.centralRepo = c AND sp.specId IN :specIds)
            ORDER BY c.createdAt DESC, c.id DESC
            """, CentralRepo::class.java
        ).setParameter("orgId", orgId).setParameter("branch", branch).setParameter("specIds", specIds)
            .setMaxResults(1).resultList.firstOrNull()
            ?: throw NotFoundException("No central repo build holds specs $specIds")
        val totalOperations = centralRepo.specifications.filter { it.specId in specIds }.sumOf { it.operations.size }
        return LatestCentralRepoBuildResponse(centralRepo.createdAt, totalOperations)
    }

    private fun Service.toSummary() = BuildSummary(
        serviceId = id,
        repoId = repoId,
        repoName = repoName,
        repoUrl = repoUrl,
        branchName = branchName,
        ralraroConfigPath = ralraroConfigPath,
        buildTs = buildTs,
        specifications = specifications.map {
            BuildSpecification(it.specId, it.specPath, it.specType, it.serviceType, it.mode.value, it.operations.size)
        }
    )
}
