/*
 * One metric's usage delta for an organization, with the labels the caller attached.
 */
package io.ralraro.insights.backend.obfuscated

data class UsageRecord(
    val orgId: String,
    val metric: String,
    val delta: Long,
    val labels: Collection<String>
)

fun toUsageLabels(labels: Collection<String>): Collection<String> = labels.toList()
