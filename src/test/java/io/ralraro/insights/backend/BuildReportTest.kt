/*
 * Posts build reports to /api/build-report, authorized by an organization's SERVICE_ACCOUNT
 * licence, and checks the stored rows by counting them with JdbcTemplate. The licence, which is
 * valid from yesterday to tomorrow, is created with the organization before each test. Its id is
 * sent as "License <id>". Service reports and central-repo reports land in different tables.
 * Further tests cover refusals for a missing, unknown or revoked licence, an invalid body and the
 * trial limit, plus the daily build counts served back to an organization admin.
 */
package io.ralraro.insights.backend

import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.content
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf
import java.time.LocalDate
import java.util.UUID

@IntegrationTest
class BuildReportTest(@Autowired val mockMvc: MockMvc, @Autowired val jdbc: JdbcTemplate) {
    private val orgId = UUID.randomUUID().toString()
    private val licence = UUID.randomUUID().toString()

    @BeforeEach
    fun organizationWithLicence() {
        jdbc.update("INSERT INTO organization (id, name) VALUES (?, ?)", orgId, "Builds-$orgId")
        jdbc.update(
            "INSERT INTO license (id, org_id, licensee, user_type, start_date, end_date) VALUES (?, ?, 'ci', 'SERVICE_ACCOUNT', NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY)",
            licence, orgId
        )
    }

    /**
     * Makes count operation objects for /items/1 to /items/count, each counted once.
     */
    private fun operations(count: Int) = (1..count).joinToString(",") { """{"path":"/items/$it","method":"GET","responseCode":200,"count":1}""" }

    /**
     * One tested specification from ralraroCoverage and one stubbed specification from
     * ralraroStubUsage. These become two service_specification rows, with one operation each. The
     * repo URL is given in SSH form.
     */
    private fun serviceReport(operationCount: Int = 1, repo: String = "orders") = """
        {"orgId":"$orgId","repoId":"$repo-id","repo":"$repo","repoUrl":"git@github.com:acme/$repo.git","branchName":"main",
         "createdAt":"2026-01-05T10:00:00Z","ralraroConfigPath":"ralraro.yaml","ralraroTestData":{"cases":1},"ralraroConfig":{"port":9000},
         "ralraroCoverage":[{"specification":"./api/orders.yaml","specType":"OPENAPI","serviceType":"HTTP","operations":[${operations(operationCount)}]}],
         "ralraroStubUsage":[{"repository":"https://github.com/acme/contracts","specification":"events.yaml","specType":"ASYNCAPI","serviceType":"KAFKA",
           "operations":[{"operation":"orderPlaced","channel":"orders","action":"send","count":2}]}]}
    """

    private val centralRepoReport get() = """
        {"orgId":"$orgId","repoId":"contracts-id","repo":"contracts","repoUrl":"https://github.com/acme/contracts","branchName":"main",
         "createdAt":"2026-01-05T11:00:00Z","ralraroCentralRepoReport":[{"specification":"events.yaml","specType":"ASYNCAPI",
           "operations":[{"operation":"orderPlaced","channel":"orders","action":"receive"}]}]}
    """

    /**
     * A request with a licence header carries no CSRF token and is still accepted. With no
     * licence, csrf() is added instead, so the 403 tested below comes from the missing licence and
     * not from CSRF.
     */
    private fun postReport(body: String, authorization: String? = "License $licence") = mockMvc.perform(
        post("/api/build-report").contentType(MediaType.APPLICATION_JSON).content(body)
            .apply { if (authorization != null) header("Authorization", authorization) else with(csrf()) }
    )

    /**
     * Table and where clause are pasted into the SQL. Every where clause passed in must hold
     * exactly one ? parameter, which is bound to orgId.
     */
    private fun count(table: String, where: String = "org_id = ?") =
        jdbc.queryForObject("SELECT COUNT(*) FROM $table WHERE $where", Long::class.java, orgId)

    @Test
    fun `a service report is stored with its specifications, operations and test data`() {
        postReport(serviceReport()).andExpect(status().isOk).andExpect(content().string("ok"))
        assertThat(count("service_build")).isEqualTo(1)
        assertThat(count("service")).isEqualTo(1)
        // Two rows: the covered ./api/orders.yaml and the stubbed events.yaml, one each from
        // coverage and stub usage.
        assertThat(count("service_specification", "service_id IN (SELECT id FROM service WHERE org_id = ?)")).isEqualTo(2)
        assertThat(count("service_specification_operation",
            "service_specification_id IN (SELECT ss.id FROM service_specification ss JOIN service s ON ss.service_id = s.id WHERE s.org_id = ?)")).isEqualTo(2)
        // The test data is stored once per report, tied to the licence that sent it.
        assertThat(count("test_data", "service_id IN (SELECT id FROM service WHERE org_id = ?) AND license_id IS NOT NULL")).isEqualTo(1)
        assertThat(jdbc.queryForObject("SELECT repo_url FROM service WHERE org_id = ?", String::class.java, orgId))
            .isEqualTo("https://github.com/acme/orders")
    }

    @Test
    fun `a central repo report is stored with its specifications`() {
        postReport(centralRepoReport).andExpect(status().isOk)
        assertThat(count("central_repo_build")).isEqualTo(1)
        assertThat(count("central_repo_specification", "central_repo_id IN (SELECT id FROM central_repo WHERE org_id = ?)")).isEqualTo(1)
    }

    @Test
    fun `a report needs a valid licence of the organization`() {
        // No licence at all, a licence id that does not exist, and then the organization's own
        // licence after revocation are each refused with 403.
        postReport(serviceReport(), authorization = null).andExpect(status().isForbidden)
        postReport(serviceReport(), authorization = "License ${UUID.randomUUID()}").andExpect(status().isForbidden)
        jdbc.update("UPDATE license SET revoked_at = NOW() WHERE id = ?", licence)
        postReport(serviceReport()).andExpect(status().isForbidden)
    }

    @Test
    fun `an invalid report is refused with 400`() {
        // An empty repo name fails validation and gets 400.
        postReport(serviceReport(repo = "")).andExpect(status().isBadRequest)
    }

    @Test
    fun `the trial limit refuses reports once reached`() {
        // A first report of 100 operations is accepted, even though it reaches the trial limit.
        postReport(serviceReport(operationCount = 100)).andExpect(status().isOk)
        // Once the limit is reached, the next report gets 402 and nothing of it is stored, so the
        // service_build count stays at 1.
        postReport(serviceReport()).andExpect(status().isPaymentRequired)
        assertThat(count("service_build")).isEqualTo(1)
    }

    @Test
    fun `daily build counts are served to the organization's admin`() {
        postReport(serviceReport()).andExpect(status().isOk)
        postReport(centralRepoReport).andExpect(status().isOk)
        val admin = TestUsers.signedIn(jdbc, orgId, "ORG_ADMIN")
        // Both reports carry a createdAt in January 2026, yet they are counted under today. The
        // date grouped on is therefore not the report's createdAt.
        val today = LocalDate.now()
        mockMvc.perform(get("/api/orgs/$orgId/builds/daily").param("startDate", "$today").param("endDate", "$today").with(admin))
            .andExpect(status().isOk)
            .andExpect(jsonPath("$.serviceBuildCount[0].count").value(1))
            .andExpect(jsonPath("$.serviceBuildCount[0].date").value("$today"))
            .andExpect(jsonPath("$.centralRepoBuildCount[0].count").value(1))
        // A plain USER of the same organization is refused, because the daily counts are for
        // ORG_ADMIN.
        mockMvc.perform(get("/api/orgs/$orgId/builds/daily").param("startDate", "$today").param("endDate", "$today")
            .with(TestUsers.signedIn(jdbc, orgId, "USER"))).andExpect(status().isForbidden)
    }
}
