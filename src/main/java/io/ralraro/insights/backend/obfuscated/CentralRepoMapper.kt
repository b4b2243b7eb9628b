/*
 * Turns a BuildReport's central-repo records into a CentralRepo entity graph linked in both
 * directions. Each specification points back to the repo, and each operation points back to its
 * specification. Per record, the specification is created first, then its specId is fixed, then
 * its operations are mapped. That order matters because operation ids are generated from the
 * specId. OpenAPI and AsyncAPI operations carry different fields, so each kind is mapped
 * separately.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AsyncApiCentralRepoOperation
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.CentralRepoOperation
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.OpenApiCentralRepoOperation
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.CentralRepoMapper")
class CentralRepoMapper(private val specIdGenerator: CentralRepoSpecIdGenerator) {
    fun toCentralRepo(report: BuildReport, id: Long): CentralRepo {
        val centralRepo = CentralRepo(
            buildReportId = id,
            orgId = report.orgId,
            repoId = report.repoId,
            repo = report.repo,
            repoUrl = normalizeGitUrl(report.repoUrl),
            branchName = report.branchName,
            createdAt = report.createdAt.toUtcLocalDateTime()
        )
        
        // The !! throws NullPointerException if the report has no central-repo section, so only
        // reports that carry one may be passed here.
        val specifications = report.ralraroCentralRepoReport!!.map { record ->
            val spec = CentralRepoSpecification(
                specification = record.specification.normalize(),
                type = record.specType,
                centralRepo = centralRepo
            )

            // This must run before the operations mapping below, because toSpecOperation reads
            // this.specId for every operation id. An id supplied by the record takes precedence
            // over a generated one.
            spec.specId = record.specId ?: IdEncoder.encode(specIdGenerator.generate(spec))

            // toSet drops operations that compare equal, so duplicate records collapse into one
            // entry.
            spec.operations = record.operations.map { operation ->
                spec.toSpecOperation(operation)
            }.toSet()

            spec
        }.toSet()

        centralRepo.specifications = specifications

        return centralRepo
    }

    /**
     * Fills path, method and responseCode for OpenAPI, or operation, channel and action for
     * AsyncAPI. The fields not passed take the constructor's defaults.
     */
    private fun CentralRepoSpecification.toSpecOperation(
        operation: CentralRepoOperation
    ) : CentralRepoSpecificationOperation {
        return when (operation) {
            is OpenApiCentralRepoOperation -> {
                CentralRepoSpecificationOperation(
                    operationId = OperationIdGenerator.generate(this.specId, operation),
                    specType = this.type,
                    path = operation.path,
                    method = operation.method,
                    responseCode = operation.responseCode,
                    specification = this
                )
            }
            is AsyncApiCentralRepoOperation -> {
                CentralRepoSpecificationOperation(
                    operationId = OperationIdGenerator.generate(this.specId, operation),
                    specType = this.type,
                    operation = operation.operation,
                    channel = operation.channel,
                    action = operation.action,
                    specification = this
                )
            }
        }
    }
}
