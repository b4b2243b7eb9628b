/*
 * The key source used when no PublicKeyProvider is registered: a fresh public key whose private
 * half is discarded at once, so no licence verifies against it.
 */
package io.ralraro.insights.backend.obfuscated

import java.security.KeyPairGenerator
import java.security.PublicKey

class DefaultPublicKeyProvider : PublicKeyProvider {
    private val publicKey: PublicKey = KeyPairGenerator.getInstance("EC").generateKeyPair().public

    override fun getPublicKey(): PublicKey = publicKey
}
