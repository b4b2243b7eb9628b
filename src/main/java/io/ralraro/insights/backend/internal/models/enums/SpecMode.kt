/*
 * Turns the mode text stored on a service row into a spec mode, or fails with a bad request.
 */
package io.ralraro.insights.backend.internal.models.enums

import io.ralraro.insights.backend.internal.models.domain.ServiceRow
import io.ralraro.insights.backend.obfuscated.BadRequestException

enum class SpecMode(val value: String) {
    PROVIDE("provide"), CONSUME("consume");

    companion object {
        /**
         * The match is exact and case-sensitive, so "Provide" throws, and the error names the
         * row's service and spec ids.
         */
        fun resolve(serviceRow: ServiceRow): SpecMode =
            entries.firstOrNull { it.value == serviceRow.mode }
                ?: throw BadRequestException("Unknown spec mode: ${serviceRow.mode} found in service specification with id: ${serviceRow.serviceId} and spec id: ${serviceRow.specId}")
    }
}
