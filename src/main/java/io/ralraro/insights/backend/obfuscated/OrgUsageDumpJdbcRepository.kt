/*
 * Stages usage records in org_usage_dump and later moves the oldest staged rows into org_usage.
 * insertUsageRecords writes one staging row per converted record. moveUsageRecords reads a limited
 * batch ordered oldest first, hands each organization's labels to labelStore, upserts the batch
 * into org_usage and then deletes exactly those staged rows by id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import jakarta.persistence.EntityManager
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository
import java.time.LocalDateTime

@Repository
class OrgUsageDumpJdbcRepository(
    private val jdbcTemplate: NamedParameterJdbcTemplate,
    private val entityManager: EntityManager,
    private val labelStore: OrgUsageLabelStore
) : OrgUsageDumpService {
    private val logger = LoggerFactory.getLogger(javaClass)

    override fun insertUsageRecords(records: List<UsageRecord>, ts: LocalDateTime) {
        val sql = """
            INSERT INTO org_usage_dump (org_id, metric, ts, delta, labels)
            VALUES (:org, :metric, :timestamp, :delta, :labels)
            """.trimIndent()

        val params = OrgUsageDump.fromUsageRecords(records, ts).map { it.sqlParams() }
        jdbcTemplate.batchUpdate(sql, params.toTypedArray())
    }

    override fun moveUsageRecords(count: Int) {
        val records = findOldestDumps(count)
        // Returning here skips label registration, the upsert and the delete when nothing is
        // staged.
        if (records.isEmpty()) return

        val grouped = records.groupBy { it.orgId }
        // Labels from all of one org's dumps go into a single addLabels call; for example, two
        // dumps for org A with [x] and [y] give addLabels(A, [x, y]).
        grouped.mapValues { it.value.flatMap { usageDump ->  usageDump.labels } }.forEach { (orgId, labels) ->
            labelStore.addLabels(orgId, labels)
        }

        logger.info("Moving ${records.size} records from org_usage_dump to org_usage")

        // A row that hits an existing unique key adds to its delta instead of failing, so a stored
        // 5 plus an incoming 3 becomes 8.
        val sql = """
            INSERT INTO org_usage (org_id, metric, ts, delta, labels)
            VALUES (:org, :metric, :timestamp, :delta, :labels)
            ON DUPLICATE KEY UPDATE delta = delta + VALUES(delta)
            """.trimIndent()

        jdbcTemplate.batchUpdate(sql, records.map { it.sqlParams() }.toTypedArray())
        // Deletes only the ids that were read, so rows staged after findOldestDumps ran remain for
        // a later move.
        deleteDumps(records)
    }

    fun findOldestDumps(count: Int): List<OrgUsageDump> {
        val query = entityManager.createQuery("SELECT d FROM OrgUsageDump d ORDER BY d.ts ASC", OrgUsageDump::class.java)
        query.setMaxResults(count)
        return query.resultList
    }

    private fun deleteDumps(dumps: List<OrgUsageDump>) {
        jdbcTemplate.update("DELETE FROM org_usage_dump WHERE id IN (:ids)", mapOf("ids" to dumps.map { it.id }))
    }
}
