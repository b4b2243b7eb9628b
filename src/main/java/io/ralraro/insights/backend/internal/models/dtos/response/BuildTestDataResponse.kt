/*
 * The test data records stored for one service build, with the build's organization.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

data class BuildTestDataResponse(
    val serviceId: Long,
    val orgId: String,
    val testDataRecords: List<TestDataRecord>
)
