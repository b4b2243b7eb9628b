/*
 * The key a specification's id is made from: the repository that holds it and its normalized
 * path, so that a service providing a spec, one stubbing it and the central repository holding it
 * all name it alike.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.ServiceSpecIdGenerator")
class ServiceSpecIdGenerator {
    fun generate(specification: ServiceSpecification): String =
        "${specification.specRepoUrl ?: specification.service.repoUrl}:${specification.specPath.normalize()}"
}

@Component
@Qualifier("ralraro.CentralRepoSpecIdGenerator")
class CentralRepoSpecIdGenerator {
    fun generate(specification: CentralRepoSpecification): String =
        "${specification.centralRepo.repoUrl}:${specification.specification.normalize()}"
}
