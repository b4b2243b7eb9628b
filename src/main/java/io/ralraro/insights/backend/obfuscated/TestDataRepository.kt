/*
 * Persists the test data, config and metadata JSON that a caller submits for a service, with
 * licence id and source IP, and reads them back per service.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.TestData
import jakarta.persistence.EntityManager
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
@Qualifier("ralraro.TestDataRepository")
class TestDataRepository(private val entityManager: EntityManager) {
    /**
     * The JSON strings are stored exactly as given, without parsing, and any of them may be null.
     * The entity is returned after persist within the caller's transaction.
     */
    fun save(serviceId: Long, testDataJson: String?, configJson: String?, metadataJson: String?, licenseId: UUID?, sourceIP: String): TestData {
        val testData = TestData(
            serviceId = serviceId,
            testDataJson = testDataJson,
            ralraroConfigJson = configJson,
            metadataJson = metadataJson,
            licenseId = licenseId,
            sourceIP = sourceIP
        )
        entityManager.persist(testData)
        return testData
    }

    /**
     * Oldest first by createdTs. A serviceId with no rows gives an empty list.
     */
    fun findByServiceId(serviceId: Long): List<TestData> =
        entityManager.createQuery("SELECT t FROM TestData t WHERE t.serviceId = :serviceId ORDER BY t.createdTs", TestData::class.java)
            .setParameter("serviceId", serviceId).resultList
}
