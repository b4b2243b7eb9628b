/*
 * Stages usage records and moves staged batches into the org's usage totals.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDateTime

interface OrgUsageDumpService {
    fun insertUsageRecords(records: List<UsageRecord>, ts: LocalDateTime)

    fun moveUsageRecords(count: Int)
}
