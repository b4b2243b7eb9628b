/*
 * Pairs a year-week number with a count.
 */
package io.ralraro.insights.backend.internal.models.domain

interface WeeklyLicenseCountView {
    val yearWeek: Int
    val count: Long
}
