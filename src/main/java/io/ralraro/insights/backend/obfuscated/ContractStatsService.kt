/*
 * Works out an organization's contract figures over a time window from each service's latest
 * build in it: how many services, which specifications they provide and consume, and how many
 * operations their tests covered and their stubs served.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractStats
import io.ralraro.insights.backend.internal.models.dtos.service.ServiceSnapshot
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDateTime

@org.springframework.stereotype.Service
@Qualifier("ralraro.ContractStatsService")
class ContractStatsService(
    private val serviceRepository: ServiceRepository,
    private val serviceGraphBuilder: ServiceGraphBuilder
) {
    @Transactional(readOnly = true)
    fun getContractStats(orgId: String, from: LocalDateTime, to: LocalDateTime, branch: String?): ContractStats {
        // findServices already bounds the end date and branch. This filter adds the start, and
        // !isBefore makes from inclusive, so a build stamped exactly at from is kept.
        val builds = serviceRepository.findServices(orgId, to, branch).filter { !it.buildTs.isBefore(from) }
        // The graph keeps one build per repository and config path, the newest in the window. A
        // service built five times therefore counts once. A service with no build in the window is
        // absent.
        val snapshots = serviceGraphBuilder.buildGraph(orgId, builds).getServices(to, branch).map { it.toSnapshot() }
        // Specification counts are distinct across services, while operation counts are summed.
        // Two services that both provide spec A add 1 to providedSpecifications but add both of
        // their tested operation counts.
        return ContractStats(
            services = snapshots.size,
            providedSpecifications = snapshots.flatMap { it.providedSpecIds }.toSet().size,
            consumedSpecifications = snapshots.flatMap { it.consumedSpecIds }.toSet().size,
            testedOperations = snapshots.sumOf { it.testedOperations },
            stubbedOperations = snapshots.sumOf { it.stubbedOperations }
        )
    }

    /**
     * Provided means tested and consumed means stubbed. A spec that is both counts on each side.
     * Only operations with isUsed set add to either total.
     */
    private fun Service.toSnapshot(): ServiceSnapshot {
        val tested = specifications.filter { it.isTested }
        val stubbed = specifications.filter { it.isStubbed }
        return ServiceSnapshot(
            providedSpecIds = tested.map { it.specId }.toSet(),
            consumedSpecIds = stubbed.map { it.specId }.toSet(),
            testedOperations = tested.sumOf { spec -> spec.operations.count { it.isUsed } },
            stubbedOperations = stubbed.sumOf { spec -> spec.operations.count { it.isUsed } }
        )
    }
}
