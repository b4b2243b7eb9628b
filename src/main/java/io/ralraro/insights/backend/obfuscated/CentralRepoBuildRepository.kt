/*
 * Spring Data repository for CentralRepoBuild rows. Its one custom query counts an organization's
 * builds per calendar day inside a time window.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import io.ralraro.insights.backend.internal.models.domain.DailyBuildCount
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.time.LocalDateTime

@Repository
@Qualifier("ralraro.CentralRepoBuildRepository")
interface CentralRepoBuildRepository : CrudRepository<CentralRepoBuild, Long> {
    /**
     * Both bounds are inclusive, and grouping by DATE() gives one row per day that has at least
     * one build, oldest day first. Days with no builds are absent, not zero. An endDate of
     * midnight only takes in that day's builds stamped exactly 00:00.
     */
    @Query("""
        SELECT DATE(cb.buildTs) as date, COUNT(cb) as count
        FROM CentralRepoBuild cb
        WHERE cb.orgId = :orgId AND cb.buildTs >= :startDate AND cb.buildTs <= :endDate
        GROUP BY DATE(cb.buildTs)
        ORDER BY DATE(cb.buildTs) ASC
        """)
    fun findDailyBuildCounts(
        @Param("orgId") orgId: String,
        @Param("startDate") startDate: LocalDateTime,
        @Param("endDate") endDate: LocalDateTime
    ): List<DailyBuildCount>
}
