/*
 * An organization reduced to its id and name, as Organization.toOrgInfo builds it.
 */
package io.ralraro.insights.backend.internal.models.dtos.organization

data class OrgInfo(
    val id: String,
    val name: String
)
