/*
 * Tells whether an account signs in with a password or through single sign-on.
 */
package io.ralraro.insights.backend.internal.models.domain

enum class AccountAuthnType { PASSWORD, SSO }
