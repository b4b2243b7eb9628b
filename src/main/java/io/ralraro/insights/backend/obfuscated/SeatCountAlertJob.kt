/*
 * Emails each organization's listed recipients when UsageReportService reports a seat count
 * threshold breach, on a cron schedule run by the task scheduler. The scheduled task calls
 * sendSeatCountAlerts, which renders a text template per usage record through buildMessageBody and
 * sends it. A failed send triggers a failure notice to the sender address and an error log.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.mail.SimpleMailMessage
import org.springframework.mail.javamail.JavaMailSender
import org.springframework.stereotype.Component
import org.thymeleaf.TemplateEngine
import org.thymeleaf.context.Context

@Component
class SeatCountAlertJob(
    private val usageService: UsageReportService,
    private val mailSender: JavaMailSender,
    @Qualifier("textTemplateEngine") private val templateEngine: TemplateEngine,
    @Value("\${jobs.breached-seat-count-usage-notifier-job.cron:0 0 0 * * SUN}") private val cronExpression: String = "0 0 0 * * SUN",
    @Value("\${mail.notification.seat-usage-count-threshold.from}") private val fromAddress: String,
    @Value("\${mail.notification.seat-usage-count-threshold.template}") private val templateName: String,
) {
    private val log: Logger = LoggerFactory.getLogger(SeatCountAlertJob::class.java)

    /**
     * Registered as a bean under the task name given below; each execution runs one full alert
     * pass between the start and completion log lines.
     */
    @Bean
    fun configureEmailNotificationCronJob(): RecurringTask<Void> =
        Tasks.recurring("breached-seat-count-usage-notifier-job", Schedules.cron(cronExpression))
            .execute { _, _ ->
                log.info("Executing breached seat count usage notification job")
                sendSeatCountAlerts()
                log.info("Completed breached seat count usage notification job")
            }

    fun sendSeatCountAlerts() {
        // Recipients are handled one at a time, so a failed address does not stop the rest; the
        // runCatching also covers template rendering, since buildMessageBody runs inside it.
        usageService.seatUsage().forEach { usage ->
            usage.emails().forEach { email ->
                runCatching {
                    SimpleMailMessage().apply {
                        from = fromAddress
                        setTo(email)
                        subject = "Ralraro License Alert: Seat Count Threshold Breached"
                        text = buildMessageBody(usage)
                    }.also(mailSender::send)
                }.getOrElse {
                    // The failure notice goes to the sender address itself and has its own
                    // runCatching, so if it also fails, the pass goes on with the next recipient.
                    runCatching {
                        SimpleMailMessage().apply {
                            from = fromAddress
                            setTo(fromAddress)
                            subject = "Insights Seat Count Threshold Notification Failure"
                            text = "Failed to send seat count threshold notification to ${usage.organizationName()} <${email}>."
                        }.also(mailSender::send)
                    }
                    log.error("Failed while sending a notification email to $email: ${it.message}")
                }
            }
        }
    }

    private fun buildMessageBody(usage: UsageReportService.OrgSeatUsage): String {
        // These variable names are what the configured template must reference; renaming one here
        // needs the same change in the template.
        val context = Context().apply {
            setVariable("organizationName", usage.organizationName())
            setVariable("organizationId", usage.organizationId())
            setVariable("purchasedSeatCount", usage.purchasedSeatCount())
            setVariable("usedSeatCount", usage.usedSeatCount())
            setVariable("thresholdPercentage", usage.thresholdPercentage())
            setVariable("insightsServerUrl", usage.insightsServerUrl())
        }

        return templateEngine.process(templateName, context)
    }
}
