/*
 * Counts an organization's service builds, either as one total over a time window or as per-day
 * totals.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.DailyBuildCount
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.time.LocalDateTime

@Repository
@Qualifier("ralraro.ServiceBuildRepository")
interface ServiceBuildRepository : CrudRepository<ServiceBuild, Long> {
    /**
     * Both bounds are exclusive, so a build stamped exactly at fromTs or at now is not counted.
     */
    @Query("""
        SELECT COUNT(sb) FROM ServiceBuild sb
        WHERE sb.orgId = :orgId AND sb.buildTs < :now AND sb.buildTs > :fromTs
        """
    )
    fun countBuildsBetween(
        @Param("orgId") orgId: String,
        @Param("now") now: LocalDateTime,
        @Param("fromTs") fromTs: LocalDateTime
    ): Long

    /**
     * Both bounds are inclusive, and rows are grouped by the calendar date of buildTs. Days
     * without builds have no entry in the returned list, so consecutive elements may skip dates.
     */
    @Query("""
        SELECT DATE(sb.buildTs) as date, COUNT(sb) as count
        FROM ServiceBuild sb
        WHERE sb.orgId = :orgId AND sb.buildTs >= :startDate AND sb.buildTs <= :endDate
        GROUP BY DATE(sb.buildTs)
        ORDER BY DATE(sb.buildTs) ASC
        """)
    fun findDailyBuildCounts(
        @Param("orgId") orgId: String,
        @Param("startDate") startDate: LocalDateTime,
        @Param("endDate") endDate: LocalDateTime
    ): List<DailyBuildCount>
}
