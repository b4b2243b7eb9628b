/*
 * Repeatedly hands OrgUsageDumpService a batch size, making one moveUsageRecords call per scheduled run.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import java.time.Duration
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class OrgUsageDumpJob(
    private val orgUsageDumpService: OrgUsageDumpService,
    @Value("\${insights.jobs.org-data-usage-processor-job.interval:PT1M}") private val intervalExpression: String = "PT1M",
    @Value("\${insights.jobs.org-data-usage-processor-job.batch-size:1000}") private val batchSize: Int = 1000,
) {

    @Bean
    fun processOrgUsageDumpTask(): RecurringTask<Void> {
        return Tasks.recurring(
            "org-data-usage-processor-job",
            Schedules.fixedDelay(Duration.parse(intervalExpression))
        ).execute { _, _ ->
            orgUsageDumpService.moveUsageRecords(batchSize)
        }
    }
}
