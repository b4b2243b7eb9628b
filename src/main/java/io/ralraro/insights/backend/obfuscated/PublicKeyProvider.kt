/*
 * Contract for the key source that RalraroPublicKeyLocator discovers through ServiceLoader.
 */
package io.ralraro.insights.backend.obfuscated

import java.security.PublicKey

interface PublicKeyProvider {
    fun getPublicKey(): PublicKey
}
