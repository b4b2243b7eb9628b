/*
 * A user's id, name, organizations and role, with flags for super admin and org admin and an
 * optional primary organization id.
 */
package io.ralraro.insights.backend.internal.models.dtos.user

import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo

data class UserProfile(
    val id: String,
    val username: String,
    val organizations: List<OrgInfo>,
    val role: String,
    val primaryOrgId: String?,
    val isSuperAdmin: Boolean,
    val isOrgAdmin: Boolean
)
