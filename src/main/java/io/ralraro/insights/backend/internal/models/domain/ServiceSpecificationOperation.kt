/*
 * Maps a row of service_specification_operation to a JPA entity for one OpenAPI or AsyncAPI
 * operation of a specification, with a usage count and a coverage status. The type column,
 * compared case-insensitively, decides which fields matter. For OPENAPI these are path, method and
 * response code; for ASYNCAPI they are operation, channel and action. toServiceGraphOperation
 * turns a row into the matching graph response object. providesFor tests whether this
 * provider-side operation serves a given stubbed one. Both throw IllegalArgumentException for any
 * other type.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.AsyncApiServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.OpenApiServiceGraphOperation
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceGraphOperation

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table

@Entity
@Table(name = "service_specification_operation")
class ServiceSpecificationOperation(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "operation_key")
    var operationKey: String = "",

    @Column(name = "type")
    var type: String = "",

    @Column(name = "path")
    var path: String? = "",

    @Column(name = "method")
    var method: String? = "",

    @Column(name = "response_code")
    var responseCode: Int? = 0,

    @Column(name = "async_operation")
    var asyncOperation: String? = "",

    @Column(name = "async_channel")
    var asyncChannel: String? = "",

    @Column(name = "async_action")
    var asyncAction: String? = "",

    @Column(name = "count")
    var count: Int = 0,

    @Column(name = "coverage_status")
    var coverageStatus: String? = null,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_specification_id")
    var specification: ServiceSpecification,
) {
    /**
     * True once count is positive; a count of zero or below gives false.
     */
    val isUsed: Boolean
        get() = count > 0

    /**
     * Null fields become empty strings, or 0 for the response code, so the graph object carries no
     * nulls. The caller supplies specId and serviceId.
     */
    fun toServiceGraphOperation(specId: String, serviceId: String): ServiceGraphOperation? {
        return when (type.uppercase()) {
            SPEC_TYPE_OPENAPI -> OpenApiServiceGraphOperation(
                specId = specId,
                serviceId = serviceId,
                operationKey = operationKey,
                path = path ?: "",
                method = method ?: "",
                responseCode = responseCode ?: 0
            )
            SPEC_TYPE_ASYNCAPI -> AsyncApiServiceGraphOperation(
                specId = specId,
                serviceId = serviceId,
                operationKey = operationKey,
                operation = asyncOperation ?: "",
                channel = asyncChannel ?: "",
                action = asyncAction ?: ""
            )
            else -> throw IllegalArgumentException("Unsupported ServiceSpecificationOperation type: $type")
        }
    }

    fun providesFor(stubbedOperation: ServiceSpecificationOperation): Boolean {
        return when (type.uppercase()) {
            SPEC_TYPE_OPENAPI -> {
                // For OPENAPI only the operation keys are compared; the stubbed operation's type
                // is not checked.
                stubbedOperation.operationKey == operationKey
            }
            SPEC_TYPE_ASYNCAPI -> {
                // The provider's action is the opposite of the stubbed side's action
                val expectedActionForProvider = if (stubbedOperation.asyncAction?.lowercase() == ASYNC_ACTION_SEND) ASYNC_ACTION_RECEIVE else ASYNC_ACTION_SEND

                // For example, a stub with action send matches a provider with the same type,
                // operation and channel and with action receive. Any other stub action, including
                // null, expects the provider action send.
                stubbedOperation.type.equals(type, ignoreCase = true) &&
                        stubbedOperation.asyncOperation == asyncOperation &&
                        stubbedOperation.asyncChannel == asyncChannel &&
                        expectedActionForProvider == asyncAction
            }
            else -> throw IllegalArgumentException("Unsupported ServiceSpecificationOperation type: $type")
        }
    }
}
