/*
 * Orders provided graph operations by operationKey. compareValues puts a null operation or null
 * key first, and equal keys compare as zero.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceGraphOperation

class ProvidesOperationComparator : Comparator<ServiceGraphOperation> {
    override fun compare(a: ServiceGraphOperation?, b: ServiceGraphOperation?): Int =
        compareValues(a?.operationKey, b?.operationKey)
}
