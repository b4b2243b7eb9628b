/*
 * Expires licence codes that were never used and were created before a cutoff.
 */
package io.ralraro.insights.backend.obfuscated

import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.LicenseExpiryService")
class LicenseExpiryService(private val licenseCodeRepository: LicenseCodeRepository) {

    @Transactional
    fun expireLicensesBefore(notAfterDate: DateTime) {
        licenseCodeRepository.expireUnusedCodes(notAfterDate)
    }
}
