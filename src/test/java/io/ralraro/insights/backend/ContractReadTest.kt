/*
 * Posts service and central-repo build reports through /api/build-report, then reads them back
 * through the query endpoints as a signed-in USER of the organization. The "orders" repo provides
 * api/orders.yaml through its coverage. The "web" repo consumes it, and the contracts repo's
 * events.yaml, through stub usage. Specification ids are built with IdEncoder from a repository
 * URL and a specification path, and the tests compare against ids built the same way. The
 * organization and its service-account licence are recreated before each test, so every read sees
 * only that test's reports.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.obfuscated.IdEncoder
import org.hamcrest.Matchers.hasSize
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath
import org.springframework.test.web.servlet.result.MockMvcResultMatchers.status
import java.util.UUID

// Builds, contract figures, the service graph and the service listing, read back from reports posted through /api/build-report.
@IntegrationTest
class ContractReadTest(@Autowired val mockMvc: MockMvc, @Autowired val jdbc: JdbcTemplate) {
    private val orgId = UUID.randomUUID().toString()
    private val licence = UUID.randomUUID().toString()
    /**
     * The id the API gives for api/orders.yaml in the orders repository, used in specIds filters
     * and in spec URLs.
     */
    private val ordersSpec = IdEncoder.encode("https://github.com/acme/orders:api/orders.yaml")
    private val eventsSpec = IdEncoder.encode("https://github.com/acme/contracts:events.yaml")
    /**
     * Parameter pairs for the January 2026 window, spread into read as key, value, key, value.
     */
    private val january = arrayOf("startDate", "2026-01-01T00:00:00Z", "endDate", "2026-01-31T00:00:00Z")

    /**
     * Two operations. /items/2 has count 0, so only /items/1 counts as tested in the contract
     * figures.
     */
    private val ordersCoverage = """[{"specification":"./api/orders.yaml","specType":"OPENAPI","serviceType":"HTTP","operations":[
        {"path":"/items/1","method":"GET","responseCode":200,"count":1},{"path":"/items/2","method":"GET","responseCode":200,"count":0}]}]"""
    /**
     * web stubs orders' /items/1 three times, and sends orderPlaced on the orders channel of the
     * contracts repo's events.yaml.
     */
    private val webStubs = """[{"repository":"https://github.com/acme/orders","specification":"api/orders.yaml","specType":"OPENAPI","serviceType":"HTTP",
        "operations":[{"path":"/items/1","method":"GET","responseCode":200,"count":3}]},
        {"repository":"https://github.com/acme/contracts","specification":"events.yaml","specType":"ASYNCAPI","serviceType":"KAFKA",
        "operations":[{"operation":"orderPlaced","channel":"orders","action":"send","count":2}]}]"""

    @BeforeEach
    fun organizationWithLicence() {
        jdbc.update("INSERT INTO organization (id, name) VALUES (?, ?)", orgId, "Reads-$orgId")
        jdbc.update(
            "INSERT INTO license (id, org_id, licensee, user_type, start_date, end_date) VALUES (?, ?, 'ci', 'SERVICE_ACCOUNT', NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY)",
            licence, orgId
        )
    }

    /**
     * Adds ralraroCoverage and ralraroStubUsage to the body only when given, each with its leading
     * comma. Every call expects 200.
     */
    private fun report(repo: String, at: String, branch: String = "main", coverage: String? = null, stubs: String? = null) = post("/api/build-report")
        .header("Authorization", "License $licence").contentType(MediaType.APPLICATION_JSON).content("""
        {"orgId":"$orgId","repoId":"$repo-id","repo":"$repo","repoUrl":"https://github.com/acme/$repo","branchName":"$branch",
         "createdAt":"$at","ralraroConfigPath":"ralraro.yaml","ralraroTestData":{"cases":1}
         ${coverage?.let { ""","ralraroCoverage":$it""" } ?: ""}${stubs?.let { ""","ralraroStubUsage":$it""" } ?: ""}}""")
        .let { mockMvc.perform(it).andExpect(status().isOk) }

    /**
     * orders reports as the provider an hour before web reports as the consumer.
     */
    private fun providerAndConsumer() {
        report("orders", "2026-01-05T10:00:00Z", coverage = ordersCoverage)
        report("web", "2026-01-05T11:00:00Z", stubs = webStubs)
    }

    /**
     * Always adds orgId. The extra params must come in key, value pairs, because an odd one out
     * fails the destructuring of its one-element chunk.
     */
    private fun read(url: String, vararg params: String) = mockMvc.perform(
        get(url).param("orgId", orgId).apply { params.toList().chunked(2).forEach { (k, v) -> param(k, v) } }
            .with(TestUsers.signedIn(jdbc, orgId, "USER"))
    )

    /**
     * The service row id of a repo on a branch, which the /api/builds/{id} paths use as the build
     * id.
     */
    private fun serviceId(repo: String, branch: String = "main") =
        jdbc.queryForObject("SELECT id FROM service WHERE org_id = ? AND repo_id = ? AND branch_name = ?", Long::class.java, orgId, "$repo-id", branch)

    @Test
    fun `a repository's builds are listed newest first and narrowed by limit, mode and specIds`() {
        report("web", "2026-01-05T11:00:00Z", stubs = webStubs)
        // A second web build on dev that provides instead of consuming. Being a day newer, it is
        // listed first.
        report("web", "2026-01-06T11:00:00Z", branch = "dev", coverage = ordersCoverage)
        read("/api/builds", "repoId", "web-id").andExpect(status().isOk)
            .andExpect(jsonPath("$.builds", hasSize<Any>(2))).andExpect(jsonPath("$.builds[0].branchName").value("dev"))
        read("/api/builds", "repoId", "web-id", "limit", "1").andExpect(jsonPath("$.builds", hasSize<Any>(1)))
        // mode=provide keeps only the dev build, which has coverage. specIds with ordersSpec keeps
        // only the main build, whose stubs name the orders repository's spec.
        read("/api/builds", "repoId", "web-id", "mode", "provide")
            .andExpect(jsonPath("$.builds", hasSize<Any>(1))).andExpect(jsonPath("$.builds[0].branchName").value("dev"))
        read("/api/builds", "repoId", "web-id", "specIds", ordersSpec)
            .andExpect(jsonPath("$.builds", hasSize<Any>(1))).andExpect(jsonPath("$.builds[0].branchName").value("main"))
    }

    @Test
    fun `a build's test data comes back with its licensee and source address`() {
        report("web", "2026-01-05T11:00:00Z", stubs = webStubs)
        read("/api/builds/${serviceId("web")}").andExpect(status().isOk)
            .andExpect(jsonPath("$.testDataRecords[0].testData.cases").value(1))
            .andExpect(jsonPath("$.testDataRecords[0].licenseeName").value("ci"))
            .andExpect(jsonPath("$.testDataRecords[0].sourceIP").value("127.0.0.1"))
            .andExpect(jsonPath("$.testDataRecords[0].createdAt").isNotEmpty)
    }

    @Test
    fun `mock usage gives the stubbed operations of a spec, and an unknown spec is not found`() {
        report("web", "2026-01-05T11:00:00Z", stubs = webStubs)
        // The stubbed /items/1 of orders' spec, with its stub count of 3 from webStubs.
        read("/api/builds/${serviceId("web")}/specs/$ordersSpec/mockUsage").andExpect(status().isOk)
            .andExpect(jsonPath("$.operations[0].path").value("/items/1"))
            .andExpect(jsonPath("$.operations[0].count").value(3))
        read("/api/builds/${serviceId("web")}/specs/unknown/mockUsage").andExpect(status().isNotFound)
    }

    @Test
    fun `the latest central repo build holding the specs is found on its branch`() {
        // Posted inline rather than through report, because a central-repo report carries no test
        // data, coverage or stubs.
        mockMvc.perform(post("/api/build-report").header("Authorization", "License $licence").contentType(MediaType.APPLICATION_JSON).content("""
            {"orgId":"$orgId","repoId":"contracts-id","repo":"contracts","repoUrl":"https://github.com/acme/contracts","branchName":"main",
             "createdAt":"2026-01-05T12:00:00Z","ralraroCentralRepoReport":[{"specification":"events.yaml","specType":"ASYNCAPI",
             "operations":[{"operation":"orderPlaced","channel":"orders","action":"receive"}]}]}""")).andExpect(status().isOk)
        read("/api/centralRepo/latestBuild", "specIds", eventsSpec).andExpect(status().isOk)
            .andExpect(jsonPath("$.timestamp").value("2026-01-05T12:00:00")).andExpect(jsonPath("$.totalOperations").value(1))
        // There is no build on dev, so 404. Without specIds the request is rejected with 400.
        read("/api/centralRepo/latestBuild", "specIds", eventsSpec, "branch", "dev").andExpect(status().isNotFound)
        read("/api/centralRepo/latestBuild").andExpect(status().isBadRequest)
    }

    @Test
    fun `contract figures count the services of the window and are zero before it`() {
        providerAndConsumer()
        // Two services, orders and web. orders provides one specification and web consumes two. Of
        // orders' two operations only the one with count 1 is tested, and web stubs two
        // operations.
        read("/api/contracts", *january).andExpect(status().isOk)
            .andExpect(jsonPath("$.services").value(2))
            .andExpect(jsonPath("$.providedSpecifications").value(1))
            .andExpect(jsonPath("$.consumedSpecifications").value(2))
            .andExpect(jsonPath("$.testedOperations").value(1))
            .andExpect(jsonPath("$.stubbedOperations").value(2))
        // Both reports are dated January, so a December window sees nothing.
        read("/api/contracts", "startDate", "2025-12-01T00:00:00Z", "endDate", "2025-12-31T00:00:00Z")
            .andExpect(jsonPath("$.services").value(0)).andExpect(jsonPath("$.stubbedOperations").value(0))
    }

    @Test
    fun `the service graph links a consumed operation to its provider, or to the empty service when none provides it`() {
        providerAndConsumer()
        // JsonPath filter picking the serviceTypes of the node named web.
        val web = "$[?(@.name == 'web')].serviceTypes"
        read("/api/contracts/serviceGraph", "endDate", "2026-01-31T00:00:00Z").andExpect(status().isOk)
            .andExpect(jsonPath("$", hasSize<Any>(2)))
            .andExpect(jsonPath("$web.http.dependsOn[0].serviceId").value(IdEncoder.encode("orders-id", "ralraro.yaml")))
            .andExpect(jsonPath("$web.kafka.dependsOn[0].serviceId").value(IdEncoder.encode("", "")))
            .andExpect(jsonPath("$[?(@.name == 'orders')].serviceTypes.http.provides", hasSize<Any>(1)))
    }

    @Test
    fun `the service listing gives each service's latest build on the branch asked for`() {
        providerAndConsumer()
        // A dev build of web that only provides, used to check that branches are kept apart.
        report("web", "2026-01-06T11:00:00Z", branch = "dev", coverage = ordersCoverage)
        read("/api/contracts/serviceListing", "endDate", "2026-01-31T00:00:00Z", "branch", "main").andExpect(status().isOk)
            .andExpect(jsonPath("$", hasSize<Any>(2)))
            .andExpect(jsonPath("$[?(@.name == 'web')].consumedSpecifications[*].specId").value(org.hamcrest.Matchers.containsInAnyOrder(ordersSpec, eventsSpec)))
            .andExpect(jsonPath("$[?(@.name == 'orders')].providedSpecifications[0].usedOperationCount").value(1))
        // On dev only web's dev build exists.
        read("/api/contracts/serviceListing", "endDate", "2026-01-31T00:00:00Z", "branch", "dev")
            .andExpect(jsonPath("$", hasSize<Any>(1))).andExpect(jsonPath("$[0].branch").value("dev"))
    }

    @Test
    fun `another organization's user is refused and the demo organization is readable without signing in`() {
        providerAndConsumer()
        val otherOrg = UUID.randomUUID().toString()
        jdbc.update("INSERT INTO organization (id, name) VALUES (?, ?)", otherOrg, "Other-$otherOrg")
        // An ORG_ADMIN of another organization gets 401 rather than 403. An anonymous read of a
        // non-demo organization gets 403.
        mockMvc.perform(get("/api/contracts").param("orgId", orgId).param("startDate", january[1]).param("endDate", january[3])
            .with(TestUsers.signedIn(jdbc, otherOrg, "ORG_ADMIN"))).andExpect(status().isUnauthorized)
        mockMvc.perform(get("/api/contracts/serviceListing").param("orgId", orgId).param("endDate", january[3])).andExpect(status().isForbidden)
        // The fixed demo organization id, readable without signing in. INSERT IGNORE leaves the
        // row alone if it already exists.
        val demoOrg = "ec62a062-25de-48e0-99e1-d947ede93ad8"
        jdbc.update("INSERT IGNORE INTO organization (id, name) VALUES (?, 'Demo')", demoOrg)
        mockMvc.perform(get("/api/contracts/serviceListing").param("orgId", demoOrg).param("endDate", january[3])).andExpect(status().isOk)
    }
}
