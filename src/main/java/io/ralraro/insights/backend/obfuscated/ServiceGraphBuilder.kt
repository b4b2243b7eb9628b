/*
 * Holds the builds of an organization's services so that the state of every service at a point in
 * time can be read: a service is known by its repository and Ralraro config path, and its state is
 * its latest build on or before that time.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component
import java.time.LocalDateTime

@Component
@Qualifier("ralraro.ServiceGraphBuilder")
class ServiceGraphBuilder {
    fun buildGraph(orgId: String, services: List<Service>): ServiceGraph = ServiceGraph(orgId, services)
}

class ServiceGraph(val orgId: String, private val builds: List<Service>) {
    /**
     * Each service's latest build on or before toDate, on branch when one is given, with its
     * specifications and their operations loaded; the newest build comes first.
     */
    fun getServices(toDate: LocalDateTime, branch: String?): List<Service> =
        builds.filter { it.orgId == orgId && !it.buildTs.isAfter(toDate) && (branch == null || it.branchName == branch) }
            .sortedByDescending { it.buildTs }
            .distinctBy { it.repoId to it.ralraroConfigPath }
            .onEach { service -> service.specifications.forEach { it.operations.size } }
}
