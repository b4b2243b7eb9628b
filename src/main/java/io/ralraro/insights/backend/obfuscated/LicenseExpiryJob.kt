/*
 * Periodically asks LicenseExpiryService to expire licenses, passing a cutoff ten minutes before
 * the current time.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import java.time.Duration
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class LicenseExpiryJob(
    private val licenseService: LicenseExpiryService,
    @Value("\${insights.jobs.license-code-expiry-processor-job.interval:PT1M}") private val intervalExpression: String = "PT1M",
) {

    @Bean
    fun processLicenseCodeExpiryTask(): RecurringTask<Void> {
        val task = Tasks.recurring(
            "license-code-expiry-processor-job",
            Schedules.fixedDelay(Duration.parse(intervalExpression))
        ).execute { inst, ctx ->
            val notAfterDate = DateTime.now().minusMinutes(10)
            licenseService.expireLicensesBefore(notAfterDate)
        }

        return task
    }
}
