/*
 * Stand-in for the licence library's LicenseResolver (io.ralraro.license.core), which no registry
 * serves here. No signed licence can be verified with this stand-in, so every resolution answers
 * the trial state, whose usage limit stays in force.
 */
package io.ralraro.license.core

import java.security.PublicKey

class LicenseLimitExceededException(message: String) : RuntimeException(message)

class ResolvedLicense(val licenseType: LicenseType, val audience: String) {
    // Refuses usage past the trial limit of the product; returns false while usage stays within it.
    fun exceedsLimit(usage: Long, product: LicensedProduct): Boolean {
        if (licenseType == LicenseType.TRIAL && usage >= product.trialLimit) {
            throw LicenseLimitExceededException("Trial limit of ${product.trialLimit} reached for $product ($usage used)")
        }
        return false
    }
}

object LicenseResolver {
    fun license(publicKey: PublicKey, audience: String): ResolvedLicense = ResolvedLicense(LicenseType.TRIAL, audience)
}
