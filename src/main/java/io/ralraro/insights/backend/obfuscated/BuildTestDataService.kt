/*
 * Stores and reads back the test data, Ralraro config and metadata that arrive with a service
 * build. saveTestData serializes each optional section to JSON with Jackson and saves one row tied
 * to a service, a license id and a source IP. getTestData loads every row for a service and parses
 * the JSON back into maps. It also converts the stored timestamps to Joda DateTime and looks up
 * the licensee name through the license repository, one lookup per row.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.dtos.response.BuildTestDataResponse
import io.ralraro.insights.backend.internal.models.dtos.response.TestDataRecord

import java.time.ZoneOffset
import java.util.UUID

import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.BuildTestDataService")
class BuildTestDataService(
    private val testDataRepository: TestDataRepository,
    private val objectMapper: ObjectMapper,
    private val licenseRepository: LicenseRepository
) {
    private val logger: Logger = LoggerFactory.getLogger(BuildTestDataService::class.java)

    /**
     * Each section is serialized only when present, so an absent section is stored as null rather
     * than as JSON text. Returns the new row's id.
     */
    fun saveTestData(serviceId: Long, buildReport: BuildReport, licenseId: UUID?, sourceIp: String): Long {
        val testDataJson = buildReport.ralraroTestData?.let { objectMapper.writeValueAsString(it) }
        val configJson = buildReport.ralraroConfig?.let { objectMapper.writeValueAsString(it) }
        val metadataJson = buildReport.metadata?.let { objectMapper.writeValueAsString(it) }

        return testDataRepository.save(
            serviceId = serviceId,
            testDataJson = testDataJson,
            configJson = configJson,
            metadataJson = metadataJson,
            licenseId = licenseId,
            sourceIP = sourceIp
        ).id
    }

    /**
     * orgId is not used in the lookup, which is by serviceId alone. It is only logged and echoed
     * in the response.
     */
    fun getTestData(serviceId: Long, orgId: String): BuildTestDataResponse {
        val testDataList = testDataRepository.findByServiceId(serviceId)

        // An empty result is logged but not treated as an error, and the response then has an
        // empty record list.
        if (testDataList.isEmpty()) {
            logger.info("No test data found for serviceId: $serviceId in org: $orgId")
        }

        // Each stored JSON column that is null stays null in the record. Any other value is parsed
        // into an untyped Map.
        val records = testDataList.map { testData ->
            val parsedTestData = testData.testDataJson?.let { objectMapper.readValue(it, Map::class.java)!! }
            val parsedConfig = testData.ralraroConfigJson?.let { objectMapper.readValue(it, Map::class.java)!! }
            // The stored LocalDateTime is read as UTC, converted to epoch milliseconds, and
            // wrapped in a Joda DateTime, which uses the JVM default zone.
            val createdAt = DateTime(testData.createdTs.toInstant(ZoneOffset.UTC).toEpochMilli())
            val updatedAt = DateTime(testData.updatedTs.toInstant(ZoneOffset.UTC).toEpochMilli())
            val metadata = testData.metadataJson?.let { objectMapper.readValue(it, Map::class.java)!! }
            // A row without a license id, or whose license is not found, gets a null licensee
            // name.
            val licenseeName = findLicense(testData.licenseId)?.licensee

            TestDataRecord(
                testData = parsedTestData,
                config = parsedConfig,
                createdAt = createdAt,
                updatedAt = updatedAt,
                metadata = metadata,
                licenseeName = licenseeName,
                sourceIP = testData.sourceIP
            )
        }

        return BuildTestDataResponse(serviceId, orgId, records)
    }

    /**
     * A null id short-circuits without querying the repository.
     */
    private fun findLicense(licenseId: UUID?): License? {
        return licenseId?.let {
            licenseRepository.findById(it).orElse(null)
        }
    }
}
