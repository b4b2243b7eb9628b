/*
 * The labels seen in an organization's usage, each stored once per organization.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.OrgUsageLabelStore")
class OrgUsageLabelStore(private val jdbcTemplate: NamedParameterJdbcTemplate) {

    /**
     * Duplicates in the input are dropped before the batch is sent. INSERT IGNORE then skips rows
     * the table rejects instead of failing the whole batch, so repeating a call with the same
     * labels adds nothing new. An empty collection sends an empty batch.
     */
    fun addLabels(orgId: String, labels: Collection<String>) {
        val params = labels.distinct().map { mapOf("orgId" to orgId, "label" to it) }
        jdbcTemplate.batchUpdate(
            "INSERT IGNORE INTO org_usage_label (org_id, label) VALUES (:orgId, :label)",
            params.toTypedArray()
        )
    }

    /**
     * Sorted by label, so the order is stable between calls. An organization with no labels gives
     * an empty list.
     */
    fun getLabels(orgId: String): List<String> =
        jdbcTemplate.queryForList(
            "SELECT label FROM org_usage_label WHERE org_id = :orgId ORDER BY label",
            mapOf("orgId" to orgId),
            String::class.java
        )
}
