package io.ralraro.insights.backend.internal.models.domain

// A service specification row as SQL reads it, before its mode is resolved.
data class ServiceRow(
    val serviceId: Long,
    val specId: String,
    val mode: String
)
