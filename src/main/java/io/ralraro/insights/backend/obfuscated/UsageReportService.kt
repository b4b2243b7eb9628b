/*
 * Reports the organizations with an active licence config whose usage reaches the config's
 * threshold percentage: of the purchased seats (distinct individual licensees with an active
 * licence), or of the daily CI run limit (service builds since the start of today).
 */
package io.ralraro.insights.backend.obfuscated

import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDate
import java.time.LocalDateTime

@Service
@Qualifier("ralraro.UsageReportService")
class UsageReportService(
    private val orgLicenseConfigRepository: OrgLicenseConfigRepository,
    private val licenseRepository: LicenseRepository,
    private val serviceBuildRepository: ServiceBuildRepository,
    @Value("\${insights.server-url:http://localhost:8080}") private val insightsServerUrl: String,
) {

    /**
     * Runs read-only so that config.organization and config.emails can still be read while the
     * configs are walked.
     */
    @Transactional(readOnly = true)
    fun seatUsage(): List<OrgSeatUsage> {
        // One instant serves both the active-config lookup and the licensee count, so both judge
        // activity at the same moment.
        val now = DateTime.now()
        return orgLicenseConfigRepository.findActiveConfigs(now).mapNotNull { config ->
            val used = licenseRepository.countDistinctIndividualLicensees(config.organization, now)
            // An integer form of used/purchased >= threshold%, which avoids division. With 10
            // seats at 80%, 8 used gives 800 < 800, which is false, so the org is reported; 7 used
            // gives 700 < 800 and is skipped. Seats widen to Long before multiplying. Zero
            // purchased seats means every active org is reported.
            if (used * 100 < config.purchasedSeatCount.toLong() * config.thresholdPercentage) return@mapNotNull null
            // The emails are turned into a list here, so the result holds them once the
            // transaction ends.
            OrgSeatUsage(
                config.organization.name, config.organization.id, config.purchasedSeatCount, used,
                config.thresholdPercentage, insightsServerUrl, config.emails.toList()
            )
        }
    }

    @Transactional(readOnly = true)
    fun serviceBuildUsage(): List<ServiceBuildUsage> {
        // The start of today is taken in the JVM's default zone.
        val startOfToday = LocalDate.now().atStartOfDay()
        return orgLicenseConfigRepository.findActiveConfigs(DateTime.now()).mapNotNull { config ->
            val builds = serviceBuildRepository.countBuildsBetween(config.organization.id, LocalDateTime.now(), startOfToday)
            // The same threshold test against the daily CI run limit. With a limit of 50 at 90%,
            // 45 builds give 4500 < 4500, which is false, so the org is reported; 44 builds are
            // not. A limit of 0 reports every active org.
            if (builds * 100 < config.ciDailyRunLimit.toLong() * config.thresholdPercentage) return@mapNotNull null
            ServiceBuildUsage(
                config.organization.name, config.thresholdPercentage, builds, config.ciDailyRunLimit,
                insightsServerUrl, config.emails.toList()
            )
        }
    }

    /**
     * A read-only result for seat usage whose values are reached only through the accessor methods
     * below. insightsServerUrl comes from insights.server-url, or a local default when that is
     * unset.
     */
    class OrgSeatUsage(
        private val organizationName: String,
        private val organizationId: String,
        private val purchasedSeatCount: Int,
        private val usedSeatCount: Long,
        private val thresholdPercentage: Int,
        private val insightsServerUrl: String,
        private val emails: List<String>,
    ) {
        fun organizationName() = organizationName
        fun organizationId() = organizationId
        fun purchasedSeatCount() = purchasedSeatCount
        fun usedSeatCount() = usedSeatCount
        fun thresholdPercentage() = thresholdPercentage
        fun insightsServerUrl() = insightsServerUrl
        fun emails() = emails
    }

    /**
     * A read-only result for CI run usage, read through its accessor methods. buildRunCount is
     * compared against ciDailyRunLimit by the threshold test in serviceBuildUsage.
     */
    class ServiceBuildUsage(
        private val organizationName: String,
        private val thresholdPercentage: Int,
        private val buildRunCount: Long,
        private val ciDailyRunLimit: Int,
        private val insightsServerUrl: String,
        private val emails: List<String>,
    ) {
        fun organizationName() = organizationName
        fun thresholdPercentage() = thresholdPercentage
        fun buildRunCount() = buildRunCount
        fun ciDailyRunLimit() = ciDailyRunLimit
        fun insightsServerUrl() = insightsServerUrl
        fun emails() = emails
    }
}
