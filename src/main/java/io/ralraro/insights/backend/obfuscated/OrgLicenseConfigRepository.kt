/*
 * Reads organization license configurations that have not yet ended.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.OrgLicenseConfigRepository")
interface OrgLicenseConfigRepository : CrudRepository<OrgLicenseConfig, Long> {
    /**
     * Only the end date is checked, so a config that has not started yet but ends after now is
     * still returned.
     */
    @Query(
        """
        SELECT olc FROM OrgLicenseConfig olc      
        WHERE olc.endDate > :now
    """
    )
    fun findActiveConfigs(
        @Param("now") now: DateTime
    ): List<OrgLicenseConfig>
}
