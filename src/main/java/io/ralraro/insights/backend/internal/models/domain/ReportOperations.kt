/*
 * The operations a build report lists, each read from JSON by its fields: path, method and
 * responseCode make an OpenAPI operation, operation, channel and action an AsyncAPI one.
 */
package io.ralraro.insights.backend.internal.models.domain

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Lets code read path, method and responseCode from any OpenAPI operation, whichever report it
 * came from.
 */
interface OpenApiOperation {
    val path: String
    val method: String
    val responseCode: Int
}

/**
 * The AsyncAPI counterpart, shared by operations of all three reports.
 */
interface AsyncApiOperation {
    val operation: String
    val channel: String
    val action: String
}

/**
 * Jackson picks the subtype from the properties the JSON object holds, with no type field. An
 * object with path, method and responseCode becomes OpenApiCoverageOperation, and one with
 * operation, channel and action becomes AsyncApiCoverageOperation. An object whose fields fit
 * neither subtype, or both, fails to deserialize.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(JsonSubTypes.Type(OpenApiCoverageOperation::class), JsonSubTypes.Type(AsyncApiCoverageOperation::class))
sealed class ApiCoverageOperation

/**
 * count and coverageStatus default to 0 and null when absent. Both coverage subtypes share them,
 * so they do not steer deduction.
 */
data class OpenApiCoverageOperation(
    override val path: String,
    override val method: String,
    override val responseCode: Int,
    val count: Int = 0,
    val coverageStatus: String? = null,
) : ApiCoverageOperation(), OpenApiOperation

data class AsyncApiCoverageOperation(
    override val operation: String,
    override val channel: String,
    override val action: String,
    val count: Int = 0,
    val coverageStatus: String? = null,
) : ApiCoverageOperation(), AsyncApiOperation

/**
 * Deduced the same way. For example,
 * {"operation":"send","channel":"orders","action":"publish","count":3} becomes
 * AsyncApiStubUsageOperation.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(JsonSubTypes.Type(OpenApiStubUsageOperation::class), JsonSubTypes.Type(AsyncApiStubUsageOperation::class))
sealed class StubUsageOperation

data class OpenApiStubUsageOperation(
    override val path: String,
    override val method: String,
    override val responseCode: Int,
    val count: Int = 0,
) : StubUsageOperation(), OpenApiOperation

data class AsyncApiStubUsageOperation(
    override val operation: String,
    override val channel: String,
    override val action: String,
    val count: Int = 0,
) : StubUsageOperation(), AsyncApiOperation

/**
 * Central-repository operations carry only their identifying fields, with no count.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(JsonSubTypes.Type(OpenApiCentralRepoOperation::class), JsonSubTypes.Type(AsyncApiCentralRepoOperation::class))
sealed class CentralRepoOperation

data class OpenApiCentralRepoOperation(
    override val path: String,
    override val method: String,
    override val responseCode: Int,
) : CentralRepoOperation(), OpenApiOperation

data class AsyncApiCentralRepoOperation(
    override val operation: String,
    override val channel: String,
    override val action: String,
) : CentralRepoOperation(), AsyncApiOperation
