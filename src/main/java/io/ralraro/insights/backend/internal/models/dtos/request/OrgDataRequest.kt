/*
 * Query parameters for fetching an organization's data over a time window. Springdoc documents
 * each field as its own parameter. If branch is omitted, it is null.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

import io.swagger.v3.oas.annotations.media.Schema
import org.springdoc.core.annotations.ParameterObject
import java.time.ZonedDateTime

@ParameterObject
data class OrgDataRequest(
    @field:Schema(description = "Your organization ID", example = "123e4567-e89b-12d3-a456-426614174000")
    val orgId: String,
    @field:Schema(description = "Start of the window (ISO 8601)", example = "2025-01-01T00:00:00Z")
    val startDate: ZonedDateTime,
    @field:Schema(description = "End of the window (ISO 8601)", example = "2025-01-08T23:59:59Z")
    val endDate: ZonedDateTime,
    @field:Schema(description = "Branch to retrieve data for", example = "main")
    val branch: String?
)
