/*
 * Lists an organization's services as their latest builds up to a date describe them, each with
 * the specifications it provides and consumes.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.dtos.response.servicelisting.ServiceListing
import io.ralraro.insights.backend.internal.models.dtos.response.servicelisting.ServiceListingSpecification
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDateTime

@Service
@Qualifier("ralraro.ServiceListingService")
class ServiceListingService(
    private val serviceRepository: ServiceRepository,
    private val serviceGraphBuilder: ServiceGraphBuilder
) {
    /**
     * The read-only transaction spans both the query and the mapping, so the specifications and
     * operations read below come from the same persistence context.
     */
    @Transactional(readOnly = true)
    fun listServices(orgId: String, toDate: LocalDateTime, branch: String?): List<ServiceListing> {
        // findServices already limits the rows by organization, date and branch. getServices
        // repeats those filters and keeps the newest build per repository and config path, so each
        // service appears once and the list runs newest build first.
        val services = serviceGraphBuilder.buildGraph(orgId, serviceRepository.findServices(orgId, toDate, branch))
            .getServices(toDate, branch)
        // serviceId hashes the repo id and config path, so every build of one service gives the
        // same id. A spec that is both tested and stubbed appears in both lists.
        return services.map { service ->
            ServiceListing(
                name = service.repoName,
                serviceId = IdEncoder.encode(service.repoId, service.ralraroConfigPath),
                ralraroConfigPath = service.ralraroConfigPath,
                repoId = service.repoId,
                repoUrl = service.repoUrl,
                branch = service.branchName,
                lastBuildTs = service.buildTs,
                providedSpecifications = service.specifications.filter { it.isTested }.map { it.toListing() },
                consumedSpecifications = service.specifications.filter { it.isStubbed }.map { it.toListing() }
            )
        }
    }

    /**
     * operationCount covers every operation of the spec, and usedOperationCount only those with
     * isUsed. A spec with 10 operations, 3 of them used, gives 10 and 3.
     */
    private fun ServiceSpecification.toListing() = ServiceListingSpecification(
        specId = specId,
        specPath = specPath,
        specType = specType,
        serviceType = serviceType,
        operationCount = operations.size,
        usedOperationCount = operations.count { it.isUsed }
    )
}
