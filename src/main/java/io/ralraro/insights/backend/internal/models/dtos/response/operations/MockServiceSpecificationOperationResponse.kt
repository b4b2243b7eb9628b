/*
 * The stubbed operations of one specification in one service build, each with how often the
 * stub was used. OpenAPI operations fill path, method and responseCode; AsyncAPI ones operation,
 * channel and action.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.operations

data class MockServiceSpecificationOperationResponse(
    val serviceId: Long,
    val specId: String,
    val operations: List<MockOperationUsage>
)

data class MockOperationUsage(
    val operationKey: String,
    val type: String,
    val path: String?,
    val method: String?,
    val responseCode: Int?,
    val operation: String?,
    val channel: String?,
    val action: String?,
    val count: Int
)
