/*
 * JPA entity for one row of org_usage_dump, recording an organisation's metric delta at a
 * timestamp with labels stored as JSON. The companion builds rows from usage records, and
 * sqlParams turns a row into named parameters with the labels written as JSON text.
 */
package io.ralraro.insights.backend.internal.models.domain

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.obfuscated.StringCollectionConverter
import io.ralraro.insights.backend.obfuscated.UsageRecord
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.LocalDateTime
import java.util.Locale

@Entity
@Table(name = "org_usage_dump")
data class OrgUsageDump(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "org_id")
    val orgId: String,
    @Column(name = "metric")
    val metric: String,
    @Column(name = "ts")
    val ts: LocalDateTime,
    @Column(name = "delta")
    val delta: Long,
    @Convert(converter = StringCollectionConverter::class)
    @Column(name = "labels", columnDefinition = "json")
    val labels: Collection<String>
) {
    /**
     * The keys differ from the field names ("org" for orgId, "timestamp" for ts), and id is left
     * out, so the map suits inserting a new row.
     */
    fun sqlParams(): Map<String, Any> {
        return mapOf(
            "org" to orgId,
            "metric" to metric,
            "timestamp" to ts,
            "delta" to delta,
            "labels" to objectMapper.writeValueAsString(labels),
        );
    }

    companion object {
        /**
         * One mapper is shared by every instance for label serialization.
         */
        private val objectMapper = ObjectMapper()

        /**
         * Every record gets the same timestamp, and an empty list yields an empty list. A metric
         * "API_CALLS" is stored as "api_calls"; Locale.ROOT keeps the default locale's case rules,
         * such as Turkish dotless i, out of it.
         */
        fun fromUsageRecords(records: List<UsageRecord>, timestamp: LocalDateTime): List<OrgUsageDump> {
            return records.map {
                OrgUsageDump(
                    orgId = it.orgId,
                    metric = it.metric.lowercase(Locale.ROOT),
                    ts = timestamp,
                    delta = it.delta,
                    labels = it.labels
                )
            }
        }
    }
}
