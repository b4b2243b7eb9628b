/*
 * Orders service nodes by serviceId. Through compareValues, a null node or null id sorts before
 * any non-null id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNode

class ServiceIdComparator : Comparator<ServiceNode> {
    override fun compare(a: ServiceNode?, b: ServiceNode?): Int {
        return compareValues(a?.serviceId, b?.serviceId)
    }
}
