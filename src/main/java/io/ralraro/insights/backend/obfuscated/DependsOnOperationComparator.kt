/*
 * Sorts dependsOn operations by operationKey alone. Null operations or keys come first, so
 * operations sharing a key keep no further order.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceGraphOperation

class DependsOnOperationComparator : Comparator<ServiceGraphOperation> {
    override fun compare(a: ServiceGraphOperation?, b: ServiceGraphOperation?): Int =
        compareValues(a?.operationKey, b?.operationKey)
}
