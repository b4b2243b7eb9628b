/*
 * Stand-in for the licence library's usage report (io.ralraro.license.core.dto), which no registry
 * serves here: what a client consumed, feature by feature, with the labels it attaches.
 */
package io.ralraro.license.core.dto

data class Consumption(
    val feature: String,
    val used: Int
)

data class Usage(
    val consumption: List<Consumption> = emptyList(),
    val labels: Collection<String> = emptyList()
)
