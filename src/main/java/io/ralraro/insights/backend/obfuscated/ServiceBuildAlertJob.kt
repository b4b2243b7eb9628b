/*
 * Sends alerts to each organization's recipients when UsageReportService reports a service build
 * usage threshold breach, hourly by default. The scheduled task calls sendServiceBuildAlerts,
 * which renders a text template per usage record through buildMessageBody and mails it. When a
 * send fails, a failure notice goes to the configured sender address and the error is logged.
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
class ServiceBuildAlertJob(
    private val usageService: UsageReportService,
    private val mailSender: JavaMailSender,
    @Qualifier("textTemplateEngine") private val templateEngine: TemplateEngine,
    @Value("\${jobs.breached-service-build-usage-notifier-job.cron:0 0 * * * *}") private val cronExpression: String = "0 0 * * * *",
    @Value("\${mail.notification.service-build-usage-threshold.from}") private val fromAddress: String,
    @Value("\${mail.notification.service-build-usage-threshold.template}") private val templateName: String,
) {
    private val log: Logger = LoggerFactory.getLogger(ServiceBuildAlertJob::class.java)

    /**
     * Each execution runs one full alert pass between the start and completion log lines; the task
     * name below identifies it to the scheduler.
     */
    @Bean
    fun configureEmailNotificationCronJobForServiceBuild(): RecurringTask<Void> =
        Tasks.recurring("breached-service-build-usage-notifier-job", Schedules.cron(cronExpression))
            .execute { _, _ ->
                log.info("Executing breached service build usage notification job")
                sendServiceBuildAlerts()
                log.info("Completed breached service build usage notification job")
            }

    fun sendServiceBuildAlerts() {
        // A usage record may list several recipients; each one gets its own message and its own
        // failure handling, so one bad address leaves the others unaffected.
        usageService.serviceBuildUsage().forEach { usage ->
            usage.emails().forEach { email ->

                runCatching {
                    SimpleMailMessage().apply {
                        from = fromAddress
                        setTo(email)
                        subject = "Ralraro License Alert: Service Build Usage Threshold Breached"
                        text = buildMessageBody(usage)
                    }.also(mailSender::send)
                }.getOrElse {
                    // The notice has its own runCatching, so if it fails too the pass goes on with
                    // the remaining recipients and organizations.
                    runCatching {
                        SimpleMailMessage().apply {
                            from = fromAddress
                            setTo(fromAddress)
                            subject = "Insights Service Build Usage Threshold Notification Failure"
                            text = "Failed to send service build usage threshold notification to ${usage.organizationName()} <${email}>."
                        }.also(mailSender::send)
                    }
                    log.error("Failed while sending a notification email to $email: ${it.message}")
                }

            }
        }
    }

    private fun buildMessageBody(usage: UsageReportService.ServiceBuildUsage): String {
        // The template receives these five variables; renaming one here requires the same change
        // in the template named by templateName.
        val context = Context().apply {
            setVariable("organizationName", usage.organizationName())
            setVariable("thresholdPercentage", usage.thresholdPercentage())
            setVariable("buildRunCount", usage.buildRunCount())
            setVariable("insightsServerUrl", usage.insightsServerUrl())
            setVariable("ciDailyRunLimit",usage.ciDailyRunLimit())
        }

        return templateEngine.process(templateName, context)
    }
}
