/*
 * Tests organization usage tracking. Usage posted to the consume endpoints is staged as one row
 * per consumed feature in org_usage_dump. The recurring roll-up task then moves it into org_usage,
 * and the weekly and labels endpoints read it back for an org admin. Each test creates its own
 * random organization beforehand and counts only that organization's rows. The roll-up is run
 * directly through the injected task instead of waiting for the scheduler.
 */
package io.ralraro.insights.backend

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.RequestPostProcessor
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import java.time.LocalDate
import java.util.UUID

@IntegrationTest
class UsageTest(
    @Autowired val mockMvc: MockMvc,
    @Autowired val jdbc: JdbcTemplate,
    @Autowired @Qualifier("processOrgUsageDumpTask") val rollUp: RecurringTask<Void>,
) {
    private val orgId = UUID.randomUUID().toString()

    @BeforeEach
    fun organization() {
        jdbc.update("INSERT INTO organization (id, name) VALUES (?, ?)", orgId, "Usage-$orgId")
    }

    /**
     * Posts without a signed-in user and requires 202 Accepted, so a failed post stops the test at
     * once.
     */
    private fun consume(path: String, body: String) = mockMvc.perform(
        post("/api/orgs/$orgId/$path").with(csrf()).contentType(MediaType.APPLICATION_JSON).content(body)
    ).andExpect(status().isAccepted)

    /**
     * The label parameter is added only when one is given. apply returns the same builder, so the
     * chain goes on to attach the user.
     */
    private fun weekly(startDate: String, endDate: String, label: String?, user: RequestPostProcessor) = mockMvc.perform(
        get("/api/orgs/$orgId/usage/weekly").param("startDate", startDate).param("endDate", endDate)
            .apply { if (label != null) param("label", label) }.with(user)
    )

    /**
     * Filtering by org_id keeps rows written by other tests out of the count.
     */
    private fun count(table: String) = jdbc.queryForObject("SELECT COUNT(*) FROM $table WHERE org_id = ?", Long::class.java, orgId)

    @Test
    fun `consumed usage is staged, then rolled up with deltas added and labels recorded`() {
        consume("consume", """{"consumption":[{"feature":"API_CALLS","used":5},{"feature":"mocks","used":2}],"labels":["orders"]}""")
        consume("consume/bulk", """[{"consumption":[{"feature":"api_calls","used":3}],"labels":["payments"]},{"consumption":[{"feature":"api_calls","used":4}]}]""")
        // Two items in the first post plus one in each bulk entry make 4 staged rows.
        assertThat(count("org_usage_dump")).isEqualTo(4)

        // Runs the task once on instance id recurring with no execution context; afterwards no
        // staged row of this organization remains.
        rollUp.execute(rollUp.instance("recurring"), null)

        assertThat(count("org_usage_dump")).isEqualTo(0)
        val totals = jdbc.queryForList("SELECT metric, SUM(delta) AS total FROM org_usage WHERE org_id = ? GROUP BY metric", orgId)
            .associate { it["metric"] to (it["total"] as Number).toLong() }
        // Feature names are folded to lower case, so API_CALLS and api_calls add up: 5 + 3 + 4 =
        // 12.
        assertThat(totals).isEqualTo(mapOf("api_calls" to 12L, "mocks" to 2L))
        val admin = TestUsers.signedIn(jdbc, orgId, "ORG_ADMIN")
        mockMvc.perform(get("/api/orgs/$orgId/usage/labels").with(admin))
            .andExpect(status().isOk).andExpect(jsonPath("$").value(arrayListOf("orders", "payments")))
        // The three api_calls label sets of this minute stay apart, so each label gives its own total.
        val today = LocalDate.now().toString()
        // orders gives 5 and payments gives 3, while the unlabelled 4 counts under neither label.
        for ((label, total) in listOf("orders" to 5, "payments" to 3)) {
            weekly(today, today, label, admin).andExpect(status().isOk).andExpect(jsonPath("$.weeks[0].usageData.api_calls").value(total))
        }
    }

    @Test
    fun `weekly usage fills every week with every metric, narrows by label and is for the org admin alone`() {
        // Wednesdays two weeks apart; the week in between has no use.
        jdbc.update(
            "INSERT INTO org_usage (org_id, metric, ts, delta, labels) VALUES (?, 'api_calls', '2026-01-07 10:00', 5, '[\"orders\"]'), " +
                "(?, 'mocks', '2026-01-21 10:00', 2, '[\"payments\"]'), (?, 'api_calls', '2026-01-21 11:00', 1, '[]')",
            orgId, orgId, orgId
        )
        val admin = TestUsers.signedIn(jdbc, orgId, "ORG_ADMIN")
        fun adminWeekly(label: String?) = weekly("2026-01-07", "2026-01-21", label, admin).andExpect(status().isOk)

        // Three weeks span the range, and every week lists both metrics, with 0 wherever a metric
        // had no rows.
        adminWeekly(null).andExpect(jsonPath("$.weeks.length()").value(3))
            .andExpect(jsonPath("$.weeks[0].usageData").value(hashMapOf("api_calls" to 5, "mocks" to 0)))
            .andExpect(jsonPath("$.weeks[1].usageData").value(hashMapOf("api_calls" to 0, "mocks" to 0)))
            .andExpect(jsonPath("$.weeks[2].usageData").value(hashMapOf("api_calls" to 1, "mocks" to 2)))
        // With label payments only mocks appears, the one metric whose row carries that label, and
        // it is still zero-filled in the first week.
        adminWeekly("payments").andExpect(jsonPath("$.weeks[0].usageData").value(hashMapOf("mocks" to 0)))
            .andExpect(jsonPath("$.weeks[2].usageData").value(hashMapOf("mocks" to 2)))

        // A USER of the same organization is refused with 403 on both weekly usage and labels.
        weekly("2026-01-07", "2026-01-21", null, TestUsers.signedIn(jdbc, orgId, "USER")).andExpect(status().isForbidden)
        mockMvc.perform(get("/api/orgs/$orgId/usage/labels").with(TestUsers.signedIn(jdbc, orgId, "USER")))
            .andExpect(status().isForbidden)
    }
}
