package io.ralraro.insights.backend.internal.models.dtos.response

import org.joda.time.DateTime

// One stored test data row of a service build, with its JSON sections parsed back into maps.
data class TestDataRecord(
    val testData: Map<*, *>?,
    val config: Map<*, *>?,
    val createdAt: DateTime,
    val updatedAt: DateTime,
    val metadata: Map<*, *>?,
    val licenseeName: String?,
    val sourceIP: String
)
