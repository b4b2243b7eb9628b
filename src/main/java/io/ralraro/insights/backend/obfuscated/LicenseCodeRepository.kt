/*
 * Spring Data queries over LicenseCode that sort codes by their usedAt and expiredAt timestamps. A
 * code is active when it is used and not expired, and unused when it is neither used nor expired.
 * expireUnusedCodes stamps expiredAt on codes that were never used and were created before
 * expiryTime. With expiryTime seven days ago, an unused code created ten days ago is expired and
 * one created three days ago is kept.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.LicenseCode
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.LicenseCodeRepository")
interface LicenseCodeRepository : CrudRepository<LicenseCode, Long> {

    /**
     * Both conditions must hold, so a code that is still unused returns null here.
     */
    @Query("SELECT lc FROM LicenseCode lc WHERE lc.code = :code AND lc.usedAt IS NOT NULL AND lc.expiredAt IS NULL")
    fun findActiveByCode(@Param("code") code: String): LicenseCode?

    @Query("SELECT lc FROM LicenseCode lc WHERE lc.user = :user")
    fun findByUser(@Param("user") user: User): List<LicenseCode>

    /**
     * A code that was already used or expired returns null here even though its code string
     * exists.
     */
    @Query("SELECT lc FROM LicenseCode lc WHERE lc.code = :code AND lc.usedAt IS NULL AND lc.expiredAt IS NULL")
    fun findUnusedByCode(@Param("code") code: String): LicenseCode?

    @Query("SELECT lc FROM LicenseCode lc WHERE lc.code = :code AND lc.user = :user AND lc.organization = :organization")
    fun findByCodeUserOrganization(
        @Param("code") code: String,
        @Param("user") user: User,
        @Param("organization") organization: Organization
    ): LicenseCode?

    @Modifying
    @Query("UPDATE LicenseCode lc SET lc.expiredAt = :now WHERE lc.usedAt IS NULL AND lc.createdAt < :expiryTime AND lc.expiredAt IS NULL")
    fun expireUnusedCodes(
        @Param("expiryTime") expiryTime: DateTime,
        @Param("now") now: DateTime = DateTime.now()
    )
}
