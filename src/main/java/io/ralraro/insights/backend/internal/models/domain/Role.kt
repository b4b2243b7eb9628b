/*
 * The three roles a user can hold: user, organization admin and super admin.
 */
package io.ralraro.insights.backend.internal.models.domain

enum class Role { USER, ORG_ADMIN, SUPER_ADMIN }
