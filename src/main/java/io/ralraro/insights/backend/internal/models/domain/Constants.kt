/*
 * Holds shared string constants for the domain layer: a demo organization ID, provider values for
 * Git and filesystem sources, and the names of spec types, service types and async actions.
 */
package io.ralraro.insights.backend.internal.models.domain

// ══════════════════════════════════════════════════════════════════════════════
// Shared Constants
// ══════════════════════════════════════════════════════════════════════════════

/**
 * Demo organization ID.
 */
const val DEMO_ORG_ID = "ec62a062-25de-48e0-99e1-d947ede93ad8"

// ── Git / Filesystem provider values ────────────────────────────────────────
const val PROVIDER_GIT = "git"
const val PROVIDER_FILESYSTEM = "filesystem"

// ── Spec types ───────────────────────────────────────────────────────────────
const val SPEC_TYPE_OPENAPI = "OPENAPI"
/**
 * Spec and service type values are uppercase, while provider and action values are lowercase, so a
 * case-sensitive comparison must use the same case.
 */
const val SPEC_TYPE_ASYNCAPI = "ASYNCAPI"

// ── Service types ────────────────────────────────────────────────────────────
const val SERVICE_TYPE_HTTP = "HTTP"
const val SERVICE_TYPE_KAFKA = "KAFKA"

// ── Async actions ────────────────────────────────────────────────────────────
const val ASYNC_ACTION_SEND = "send"
const val ASYNC_ACTION_RECEIVE = "receive"
