/*
 * Spring Data queries over an organization's licenses, most of them judged at a caller-supplied
 * instant. A license counts as active when startDate <= now <= endDate and revokedAt is null. The
 * finders, counters and the bulk revoke all build on that rule.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.WeeklyLicenseCountView
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
@Qualifier("ralraro.LicenseRepository")
interface LicenseRepository : CrudRepository<License, UUID> {
    /**
     * Counts every license of the organization, including revoked and ended ones.
     */
    @Query("SELECT COUNT(l) FROM License l WHERE l.organization = :organization")
    fun countByOrganization(@Param("organization") organization: Organization): Long

    /**
     * The SpEL expressions read organization, licensee and id from the passed entity, and the id
     * check keeps the license itself out of the result. A match must have started by now, end
     * after expirationThreshold and be unrevoked.
     */
    @Query(
        """
                    SELECT l
                        FROM License 
                    l WHERE
                        l.organization = :#{#existingLicense.organization}
                        AND l.licensee = :#{#existingLicense.licensee}
                        AND l.id != :#{#existingLicense.id}
                        AND l.startDate <= :now    
                        AND l.endDate > :expirationThreshold
                        AND l.revokedAt IS NULL
                """
    )
    fun findOverlappingLicense(
        @Param("existingLicense") existingLicense: License,
        @Param("now") now: DateTime,
        @Param("expirationThreshold") expirationThreshold: DateTime
    ): License?

    @Query("SELECT l FROM License l WHERE l.organization.id = :orgId AND l.id = :id")
    fun findByOrgIdAndId(@Param("orgId") orgId: String, @Param("id") id: UUID): License?

    @Query(
        """
            SELECT 
                YEARWEEK(l.startDate, 1) as yearWeek, 
                COUNT(l) as count
            FROM License l
            WHERE l.organization = :organization
                AND l.startDate >= :since
            GROUP BY YEARWEEK(l.startDate, 1)
            ORDER BY YEARWEEK(l.startDate, 1) ASC
        """
    )
    /**
     * YEARWEEK mode 1 uses weeks that start on Monday, so a Wednesday and the following Sunday
     * fall in the same group. Weeks with no new licenses produce no row.
     */
    fun findWeeklyLicenseCounts(
        @Param("organization") organization: Organization,
        @Param("since") since: DateTime
    ): List<WeeklyLicenseCountView>

    /**
     * Both bounds are inclusive, so a license ending exactly at now is still counted.
     */
    @Query(
        """
            SELECT COUNT(l)
            FROM License l
            WHERE l.organization = :organization
                AND l.startDate <= :now
                AND l.endDate >= :now
                AND l.revokedAt IS NULL
        """
    )
    fun countActiveLicenses(
        @Param("organization") organization: Organization, 
        @Param("now") now: DateTime
    ): Long

    /**
     * The correlated subquery keeps, for each licensee, only the active licenses whose endDate
     * equals that licensee's latest active endDate. Active licenses ending in June and September
     * return just the September one, and two that share the latest endDate are both returned.
     */
    @Query(
        """
    SELECT l FROM License l
    WHERE l.organization = :organization
      AND l.startDate <= :now
      AND l.endDate >= :now
      AND l.revokedAt IS NULL
      AND l.endDate = (
        SELECT MAX(l2.endDate) FROM License l2
        WHERE l2.licensee = l.licensee
          AND l2.organization = :organization
          AND l2.startDate <= :now
          AND l2.endDate >= :now
          AND l2.revokedAt IS NULL
      )
    """
    )
    fun findLatestActiveLicenses(
        @Param("organization") organization: Organization,
        @Param("now") now: DateTime
    ): List<License>

    /**
     * Matches licenses that are revoked or have ended. An endDate equal to now matches here, and
     * the active queries above also match that instant because they use endDate >= now.
     */
    @Query(
        """
    SELECT l FROM License l
    WHERE l.organization = :organization 
      AND (l.revokedAt IS NOT NULL OR l.endDate <= :now)
    """
    )
    fun findExpiredOrRevokedLicenses(
        @Param("organization") organization: Organization,
        @Param("now") now: DateTime
    ): List<License>

    /**
     * A licensee holding several active individual licenses is counted once.
     */
    @Query(
        """
    SELECT COUNT(DISTINCT l.licensee) FROM License l
    WHERE l.organization = :organization
      AND l.startDate <= :now
      AND l.endDate >= :now
      AND l.revokedAt IS NULL
      AND l.userType = 'INDIVIDUAL'
    """
    )
    fun countDistinctIndividualLicensees(
        @Param("organization") organization: Organization,
        @Param("now") now: DateTime
    ): Long

    /**
     * Returns licenses that cover the whole window: started on or before startDate and ending
     * strictly after endDate. They are ordered by latest end first, so the first element has the
     * furthest endDate.
     */
    @Query(
        """
        SELECT l FROM License l
        WHERE l.licensee = :licensee
          AND l.organization = :organization
          AND l.startDate <= :startDate
          AND l.endDate > :endDate
          AND l.revokedAt IS NULL
        ORDER BY l.endDate DESC
    """
    )
    fun findLicenseesInRange(@Param("licensee") licensee: String, @Param("organization") organization: Organization, @Param("startDate") startDate: DateTime, @Param("endDate") endDate: DateTime): List<License>

    /**
     * A license is revoked when either its licensee email or its id matches, but only if it is
     * currently active and not yet revoked. The returned Int is the number of rows updated, so
     * licenses that were already revoked are not counted again.
     */
    @Modifying
    @Query(
        """
                UPDATE License l 
                SET l.revokedAt = :now, l.revokedBy = :revoker
                WHERE l.organization.id = :orgId 
                    AND (
                        l.licensee IN :userEmails
                        OR l.id IN :serviceAccountLicenseIds
                    )
                    AND l.startDate <= :now
                    AND l.endDate >= :now
                    AND l.revokedAt IS NULL
                """
    )
    fun revokeLicenses(
        @Param("orgId") orgId: String,
        @Param("revoker") revoker: User,
        @Param("userEmails") userEmails: List<String>,
        @Param("serviceAccountLicenseIds") serviceAccountLicenseIds: List<UUID>,
        @Param("now") now: DateTime,
    ): Int
}
