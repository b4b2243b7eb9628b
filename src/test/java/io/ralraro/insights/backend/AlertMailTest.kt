/*
 * Runs three scheduled jobs once each, directly, against rows inserted with JdbcTemplate:
 * licence-code expiry, the seat-usage alert mail and the service-build alert mail. Mail goes to a
 * GreenMail SMTP server and is read back by recipient. Each test instance makes two fresh
 * organizations. The busy one is brought up to its alert threshold and the quiet one stays below
 * it, so each test checks both the mail that is sent and the mail that is not.
 */
package io.ralraro.insights.backend

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetupTest
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.RegisterExtension
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.jdbc.core.JdbcTemplate
import java.time.LocalDateTime
import java.util.UUID

@IntegrationTest
class AlertMailTest(
    @Autowired val jdbc: JdbcTemplate,
    @Autowired @Qualifier("processLicenseCodeExpiryTask") val expiryTask: RecurringTask<Void>,
    @Autowired @Qualifier("configureEmailNotificationCronJob") val seatTask: RecurringTask<Void>,
    @Autowired @Qualifier("configureEmailNotificationCronJobForServiceBuild") val buildTask: RecurringTask<Void>,
) {
    companion object {
        @JvmField
        @RegisterExtension
        val greenMail = GreenMailExtension(ServerSetupTest.SMTP)
    }

    /**
     * A new UUID per test instance, so rows, organization names and recipient addresses left by
     * other tests never match this test's queries.
     */
    private val orgId = UUID.randomUUID().toString()
    private val quietOrgId = UUID.randomUUID().toString()

    @BeforeEach
    fun organizations() {
        jdbc.update("INSERT INTO organization (id, name) VALUES (?, ?), (?, ?)", orgId, "Busy-$orgId", quietOrgId, "Quiet-$quietOrgId")
    }

    /**
     * Calls the task body once with an instance named "recurring" and a null execution context.
     * The jobs must therefore not depend on that context, and nothing waits for the scheduler.
     */
    private fun RecurringTask<Void>.run() = execute(instance("recurring"), null)

    // Two seats, four CI runs a day, alerts from 50%; each org's recipients are named after it.
    private fun config(org: String, vararg emails: String) = jdbc.update(
        "INSERT INTO org_license_config (org_id, start_date, end_date, purchased_seat_count, ci_daily_run_limit, threshold_percentage, emails) " +
            "VALUES (?, NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY, 2, 4, 50, ?)",
        org, emails.joinToString(",", "[", "]") { "\"$it\"" }
    )

    /**
     * Adds count active INDIVIDUAL licences, one per seat, named dev0@org, dev1@org and so on.
     */
    private fun seats(org: String, count: Int) = repeat(count) {
        jdbc.update(
            "INSERT INTO license (id, org_id, licensee, user_type, start_date, end_date) VALUES (?, ?, ?, 'INDIVIDUAL', NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY)",
            UUID.randomUUID().toString(), org, "dev$it@$org"
        )
    }

    /**
     * Adds count builds stamped now. Both timestamps fall on today, unless a test happens to run
     * across midnight.
     */
    private fun builds(org: String, count: Int) = repeat(count) {
        jdbc.update(
            "INSERT INTO service_build (org_id, repo_id, repo_url, repo, branch_name, ralraro_report_created_at, build_ts) VALUES (?, 'r', 'u', 'r', 'main', ?, ?)",
            org, LocalDateTime.now(), LocalDateTime.now().minusSeconds(1)
        )
    }

    /**
     * Matches a recipient only when its string form equals the whole address.
     */
    private fun mailsTo(address: String) = greenMail.receivedMessages.filter { m -> m.allRecipients.any { it.toString() == address } }

    @Test
    fun `unused licence codes created before the cutoff expire, used and fresh ones stay`() {
        val userId = UUID.randomUUID().toString()
        // The licence codes below need a user of the organization to point at.
        jdbc.update("INSERT INTO `user` (id, email, password, account_authn_type, role, org_id) VALUES (?, ?, 'x', 'PASSWORD', 'USER', ?)", userId, "$userId@example.test", orgId)
        // Suffixing the code with orgId keeps codes unique across tests. IF(?, NOW(), NULL) sets
        // used_at only when used is true.
        fun code(code: String, createdAt: LocalDateTime, used: Boolean) = jdbc.update(
            "INSERT INTO license_code (code, user_id, org_id, created_at, used_at) VALUES (?, ?, ?, ?, IF(?, NOW(), NULL))",
            "$code-$orgId", userId, orgId, createdAt, used
        )
        // Thirty days old and unused: the only one of the three that should expire. "used" is just
        // as old, but it was redeemed. "fresh" is one minute old, so it falls after the cutoff.
        code("old", LocalDateTime.now().minusDays(30), false)
        code("used", LocalDateTime.now().minusDays(30), true)
        code("fresh", LocalDateTime.now().minusMinutes(1), false)

        expiryTask.run()

        val expired = jdbc.queryForList("SELECT code FROM license_code WHERE org_id = ? AND expired_at IS NOT NULL", String::class.java, orgId)
        assertThat(expired).containsExactly("old-$orgId")
    }

    @Test
    fun `the seat mail goes to each address of an org at its threshold, none below it, and a failed send is reported`() {
        // "not an address" cannot be delivered. The job is expected to keep going and send to the
        // two valid addresses anyway.
        config(orgId, "a@$orgId.test", "b@$orgId.test", "not an address")
        config(quietOrgId, "a@$quietOrgId.test")
        // One seat of the two purchased is 50%, which meets the threshold exactly. The quiet
        // organization has no seats, so it sits at 0%.
        seats(orgId, 1)

        seatTask.run()

        listOf("a@$orgId.test", "b@$orgId.test").forEach { address ->
            val body = GreenMailUtil.getBody(mailsTo(address).single())
            assertThat(body).contains("Busy-$orgId", "uses 1 of its 2 purchased seats", "threshold of 50%", "http://localhost:8080")
        }
        assertThat(mailsTo("a@$quietOrgId.test")).isEmpty()
        // The failed send is reported in a mail to insights@localhost, naming the organization and
        // the bad address in angle brackets.
        assertThat(GreenMailUtil.getBody(mailsTo("insights@localhost").single())).contains("Busy-$orgId <not an address>")
    }

    @Test
    fun `the service build mail goes to an org whose builds today reach its threshold`() {
        config(orgId, "ci@$orgId.test")
        config(quietOrgId, "ci@$quietOrgId.test")
        // Two of four daily runs is 50%, which reaches the threshold. The quiet organization's
        // single run is 25%, which does not.
        builds(orgId, 2)
        builds(quietOrgId, 1)

        buildTask.run()

        assertThat(GreenMailUtil.getBody(mailsTo("ci@$orgId.test").single())).contains("run 2 service builds today", "50% of its daily CI run limit of 4")
        assertThat(mailsTo("ci@$quietOrgId.test")).isEmpty()
    }
}
