/*
 * Builds an organisation's service dependency graph as a list of service nodes. Services loaded
 * from serviceRepository are passed to serviceGraphBuilder, then filtered again by date and
 * branch. Each resulting service becomes a node with, per service type, the operations it provides
 * and the ones it consumes. Each consumed operation is linked to a provider by findProviderKey,
 * which searches that same filtered list. Nodes come back sorted by their encoded service id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNode
import io.ralraro.insights.backend.internal.models.enums.SpecMode

import java.time.LocalDateTime

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.DependencyGraphService")
class DependencyGraphService(
    private val serviceRepository: ServiceRepository,
    private val serviceGraphBuilder: ServiceGraphBuilder
) {
    /**
     * The repository query, graph building and filtering all run inside one read-only transaction.
     */
    @Transactional(readOnly = true)
    fun buildServiceGraph(
        orgId: String,
        toDate: LocalDateTime,
        branch: String?
    ): List<ServiceNode> {
        val builds = serviceRepository.findServices(orgId, toDate, branch)
        val serviceGraph = serviceGraphBuilder.buildGraph(orgId, builds)
        // This list is also what findProviderKey searches, so a provider is found only if it
        // passes the same toDate and branch filter.
        val services = serviceGraph.getServices(toDate, branch)

        return services.map { service ->
            val servicesMap = mutableMapOf<String, Map<String, List<ServiceGraphOperation>>>()

            // Each distinct serviceType becomes one key, lowercased when stored. For example,
            // specs of types HTTP, HTTP and KAFKA give the keys "http" and "kafka". A service
            // without specifications ends up with an empty map.
            service.specifications.map { it.serviceType }.distinct().forEach { serviceType ->
                val providesDependsOnEachType = mutableMapOf<String, List<ServiceGraphOperation>>()

                val providesOperations = service.specifications
                    .filter { it.serviceType == serviceType }
                    .filter { it.mode == SpecMode.PROVIDE }
                    .flatMap {
                        // A provided operation is tagged with the node's own encoded id, built the
                        // same way as the ServiceNode id below.
                        val serviceId = IdEncoder.encode(service.repoId, service.ralraroConfigPath)
                        val specId = it.specId
                        // Operations for which toServiceGraphOperation returns null are dropped.
                        it.operations.mapNotNull { operation ->
                            operation.toServiceGraphOperation(specId = specId, serviceId = serviceId)
                        }
                    }
                    .distinct()
                    .sortedWith(ProvidesOperationComparator())

                // Only consumed operations with a count above zero are kept, and each is tagged
                // with its provider's key instead of this service's key.
                val dependsOnOperations = service.specifications
                    .filter { it.serviceType == serviceType }
                    .filter { it.mode == SpecMode.CONSUME }
                    .flatMap { specification ->
                        specification.operations.filter { it.count > 0 }.mapNotNull { operation ->
                            val serviceId = findProviderKey(specification, operation, services)
                            operation.toServiceGraphOperation(specId = specification.specId, serviceId = serviceId)
                        }
                    }
                    .distinct()
                    .sortedWith(DependsOnOperationComparator())

                // Each per-type entry always holds both keys, even when a list is empty.
                providesDependsOnEachType["provides"] = providesOperations
                providesDependsOnEachType["dependsOn"] = dependsOnOperations

                servicesMap[serviceType.lowercase()] = providesDependsOnEachType
            }

            // The serviceId encoded here is the value that ServiceIdComparator sorts on.
            ServiceNode(
                name = service.repoName,
                serviceId = IdEncoder.encode(service.repoId, service.ralraroConfigPath),
                ralraroConfigPath = service.ralraroConfigPath,
                repoId = service.repoId,
                serviceTypes = servicesMap
            )
        }.sortedWith(ServiceIdComparator())
    }

    /**
     * Returns the key of the most recently built service that provides the consumed operation
     * for the same spec, or the key of an empty service when no provider exists.
     */
    private fun findProviderKey(
        specification: ServiceSpecification,
        consumedOperation: ServiceSpecificationOperation,
        services: List<io.ralraro.insights.backend.internal.models.domain.Service>
    ): String {
        // A service qualifies when any of its PROVIDE specs has the same specId and contains an
        // operation whose providesFor returns true for the consumed operation.
        val dependsOnServices = services.filter { serviceWithOperations ->
            serviceWithOperations.specifications.any { providerSpecification ->
                providerSpecification.mode == SpecMode.PROVIDE &&
                    providerSpecification.specId == specification.specId &&
                    providerSpecification.operations.any { providerOperation -> providerOperation.providesFor(consumedOperation) }
            }
        }.distinct()

        if (dependsOnServices.isEmpty()) {
            // An unmatched consumption still gets a key instead of failing, so every consumed
            // operation carries a serviceId.
            return IdEncoder.encode("", "")
        }

        // When several providers match, the one with the greatest buildTs wins. If buildTs values
        // are t1 < t2, the t2 service is chosen. On a tie, maxBy keeps the first in list order.
        return dependsOnServices.maxBy { it.buildTs }.let { IdEncoder.encode(it.repoId, it.ralraroConfigPath) }
    }
}
