/*
 * Turns a BuildReport into a Service entity. Its specifications combine provided APIs, taken from
 * the coverage section, with consumed APIs, taken from the stub-usage section. Both lists are
 * built the same way. Each record becomes a ServiceSpecification tagged PROVIDE or CONSUME. It
 * then gets a spec id, either from the record or generated from the specification, and finally its
 * operations, whose ids derive from that spec id. Every specification holds a reference to the
 * service, and every operation holds a reference to its specification.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ApiCoverageOperation
import io.ralraro.insights.backend.internal.models.domain.AsyncApiCoverageOperation
import io.ralraro.insights.backend.internal.models.domain.AsyncApiStubUsageOperation
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.OpenApiCoverageOperation
import io.ralraro.insights.backend.internal.models.domain.OpenApiStubUsageOperation
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.StubUsageOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.ServiceMapper")
class ServiceMapper(private val specIdGenerator: ServiceSpecIdGenerator) {
    /**
     * ralraroConfigPath is required: the !! throws if it is null. By contrast, a missing
     * coverage or stub-usage section simply contributes no specifications.
     */
    fun toService(report: BuildReport, id: Long): Service {
        val service = Service(
            buildReportId = id,
            orgId = report.orgId,
            repoId = report.repoId,
            repoName = report.repo,
            repoUrl = normalizeGitUrl(report.repoUrl),
            branchName = report.branchName,
            ralraroConfigPath = report.ralraroConfigPath!!,
            buildTs = report.createdAt.toUtcLocalDateTime()
        )

        // Coverage (PROVIDE) specifications come before stub-usage (CONSUME) ones. The toSet call
        // below keeps that order and drops entries that compare equal.
        val specifications: List<ServiceSpecification> =
            this.toCoverageSpecifications(report, service) + this.toStubUsageSpecifications(report, service)

        service.specifications = specifications.toSet()

        return service
    }

    /**
     * Maps consumed specifications. A null ralraroStubUsage yields an empty list through the
     * elvis operator instead of failing.
     */
    private fun toStubUsageSpecifications(
        report: BuildReport,
        service: Service
    ) = report.ralraroStubUsage?.map { record ->
        val specification = ServiceSpecification(
            specRepoUrl = record.repository?.let { normalizeGitUrl(it) },
            specBranch = record.branch,
            specPath = record.specification,
            specType = record.specType,
            serviceType = record.serviceType,
            mode = SpecMode.CONSUME,
            service = service
        )

        // This is assigned before operations are built because toStubUsageOperation reads specId.
        // A record-supplied id wins over a generated one.
        specification.specId = record.specId ?: IdEncoder.encode(specIdGenerator.generate(specification))

        specification.operations = record.operations.map { operation ->
            specification.toStubUsageOperation(operation)
        }.toSet()

        specification
    } ?: listOf()

    /**
     * Mirrors toStubUsageSpecifications, but tags specifications as PROVIDE and maps coverage
     * operations, which carry coverageStatus.
     */
    private fun toCoverageSpecifications(
        report: BuildReport,
        service: Service
    ) = report.ralraroCoverage?.map { record ->
        val specification = ServiceSpecification(
            specRepoUrl = record.repository?.let { normalizeGitUrl(it) },
            specBranch = record.branch,
            specPath = record.specification,
            specType = record.specType,
            serviceType = record.serviceType,
            mode = SpecMode.PROVIDE,
            service = service
        )

        // The same ordering rule applies as in the stub-usage mapping: specId must exist before
        // any operation id is generated from it.
        specification.specId = record.specId ?: IdEncoder.encode(specIdGenerator.generate(specification))

        specification.operations = record.operations.map { operation ->
            specification.toCoverageOperation(operation)
        }.toSet()

        specification
    } ?: listOf()

    /**
     * Both kinds keep count and coverageStatus. OpenAPI operations also keep path, method and
     * responseCode; AsyncAPI operations keep operation, channel and action instead.
     */
    private fun ServiceSpecification.toCoverageOperation(
        operation: ApiCoverageOperation
    ) : ServiceSpecificationOperation {
        return when (operation) {
            is OpenApiCoverageOperation -> {
                ServiceSpecificationOperation(
                    operationKey = OperationIdGenerator.generate(this.specId, operation),
                    type = this.specType,
                    path = operation.path,
                    method = operation.method,
                    responseCode = operation.responseCode,
                    count = operation.count,
                    coverageStatus = operation.coverageStatus,
                    specification = this
                )
            }
            is AsyncApiCoverageOperation -> {
                ServiceSpecificationOperation(
                    operationKey = OperationIdGenerator.generate(this.specId, operation),
                    type = this.specType,
                    asyncOperation = operation.operation,
                    asyncChannel = operation.channel,
                    asyncAction = operation.action,
                    count = operation.count,
                    coverageStatus = operation.coverageStatus,
                    specification = this
                )
            }
        }
    }

    /**
     * Differs from toCoverageOperation only in that coverageStatus is never passed, so stub-usage
     * operations get the constructor's default for that field.
     */
    private fun ServiceSpecification.toStubUsageOperation(
        operation: StubUsageOperation
    ) : ServiceSpecificationOperation {
        return when (operation) {
            is OpenApiStubUsageOperation -> {
                ServiceSpecificationOperation(
                    operationKey = OperationIdGenerator.generate(this.specId, operation),
                    type = this.specType,
                    path = operation.path,
                    method = operation.method,
                    responseCode = operation.responseCode,
                    count = operation.count,
                    specification = this
                )
            }
            is AsyncApiStubUsageOperation -> {
                ServiceSpecificationOperation(
                    operationKey = OperationIdGenerator.generate(this.specId, operation),
                    type = this.specType,
                    asyncOperation = operation.operation,
                    asyncChannel = operation.channel,
                    asyncAction = operation.action,
                    count = operation.count,
                    specification = this
                )
            }
        }
    }
}
