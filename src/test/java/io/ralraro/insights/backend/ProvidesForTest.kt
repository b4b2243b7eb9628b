/*
 * Unit tests, with no Spring context, of ServiceSpecificationOperation.providesFor, which decides
 * whether a provided operation serves a stubbed one. Every operation hangs off one shared PROVIDE
 * specification, so only the operation fields differ between cases. OpenAPI operations match on an
 * equal operation key. AsyncAPI operations match on the same operation and channel with the
 * opposite action, and the type is compared without regard to case. A provider of any other type
 * throws IllegalArgumentException.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test
import java.time.LocalDateTime

// The rules by which the service graph finds the provider of a stubbed operation.
class ProvidesForTest {
    /**
     * A minimal service and a PROVIDE specification shared by every operation built below. Its
     * field values play no part in the matching.
     */
    private val specification = ServiceSpecification(
        mode = SpecMode.PROVIDE,
        service = Service(buildReportId = 1, orgId = "o", repoId = "r", repoName = "r", repoUrl = "u", branchName = "main",
            ralraroConfigPath = "ralraro.yaml", buildTs = LocalDateTime.now())
    )

    private fun openApi(key: String) = ServiceSpecificationOperation(operationKey = key, type = "OPENAPI", specification = specification)

    /**
     * The key depends on the action, so AsyncAPI matches are shown not to rest on the key. The
     * operation is always orderPlaced, and the channel is orders unless given.
     */
    private fun asyncApi(action: String?, type: String = "ASYNCAPI", channel: String = "orders") = ServiceSpecificationOperation(
        operationKey = "k-$action", type = type, asyncOperation = "orderPlaced", asyncChannel = channel, asyncAction = action, specification = specification
    )

    @Test
    fun `an OpenAPI provider serves the stub with the same operation key`() {
        assertThat(openApi("a").providesFor(openApi("a"))).isTrue
        assertThat(openApi("a").providesFor(openApi("b"))).isFalse
    }

    @Test
    fun `an AsyncAPI provider takes the opposite action on the same operation and channel`() {
        assertThat(asyncApi("receive").providesFor(asyncApi("send"))).isTrue
        assertThat(asyncApi("send").providesFor(asyncApi("send"))).isFalse
        assertThat(asyncApi("send").providesFor(asyncApi("receive"))).isTrue
        // A stub with no action is served by a send provider.
        assertThat(asyncApi("send").providesFor(asyncApi(null))).isTrue
        assertThat(asyncApi("receive").providesFor(asyncApi("send", channel = "payments"))).isFalse
        // The type matches in lowercase too.
        assertThat(asyncApi("receive", type = "asyncapi").providesFor(asyncApi("send"))).isTrue
    }

    @Test
    fun `another specification type is refused`() {
        // The provider here is GRAPHQL, and it throws instead of returning false.
        assertThatThrownBy { asyncApi("send", type = "GRAPHQL").providesFor(asyncApi("receive")) }
            .isInstanceOf(IllegalArgumentException::class.java)
    }
}
