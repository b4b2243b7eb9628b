/*
 * Query parameters for fetching an organization's latest data up to an end time. Springdoc
 * documents each field as its own parameter. If branch is omitted, it is null.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

import io.swagger.v3.oas.annotations.media.Schema
import org.springdoc.core.annotations.ParameterObject
import java.time.ZonedDateTime

@ParameterObject
data class LatestOrgDataRequest(

    @field:Schema(description = "Your organization ID", example = "123e4567-e89b-12d3-a456-426614174000")
    val orgId: String,
    @field:Schema(description = "End date to retrieve latest data up to (ISO 8601)", example = "2025-01-08T23:59:59Z")
    val endDate: ZonedDateTime,
    @field:Schema(description = "Branch to retrieve data for", example = "main")
    val branch: String?

)
