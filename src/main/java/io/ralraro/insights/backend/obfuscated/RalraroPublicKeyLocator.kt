/*
 * Supplies a public key from a PublicKeyProvider found through ServiceLoader. The provider is
 * chosen once, on first use, and then cached. If no implementation is registered,
 * DefaultPublicKeyProvider is used.
 */
package io.ralraro.insights.backend.obfuscated

import java.security.PublicKey
import java.util.ServiceLoader

object RalraroPublicKeyLocator {
    /**
     * Because this is lazy, service discovery and its println run only once, on the first
     * getPublicKey call.
     */
    private val providerLazy by lazy { loadProvider() }

    private fun getProvider(): PublicKeyProvider = providerLazy

    // Prefers an implementation whose class name contains "Test", then any other, then the default one.
    private fun loadProvider(): PublicKeyProvider {
        val providers = ServiceLoader.load(PublicKeyProvider::class.java).toList()
        // simpleName is null for anonymous classes, so the == true check treats them as
        // non-matching.
        val selectedProvider = providers.firstOrNull { it::class.simpleName?.contains("Test") == true} ?: providers.firstOrNull()

        println("Found RalraroPublicKeyProvider implementations: ${providers.map { it::class.qualifiedName }}")
        return selectedProvider ?: DefaultPublicKeyProvider()
    }

    fun getPublicKey(): PublicKey = getProvider().getPublicKey()
}
