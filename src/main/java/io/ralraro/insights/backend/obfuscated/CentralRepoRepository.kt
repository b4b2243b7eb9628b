/*
 * Stores the central contract repositories that build reports describe and counts their builds.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import jakarta.persistence.EntityManager
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository
import java.time.LocalDateTime

@Repository
@Qualifier("ralraro.CentralRepoRepository")
class CentralRepoRepository(private val entityManager: EntityManager) {
    /**
     * Persists the entity and returns the id it holds once persist returns.
     */
    fun save(centralRepo: CentralRepo): Long {
        entityManager.persist(centralRepo)
        return centralRepo.id
    }

    /**
     * Counts CentralRepo records whose createdAt falls in the inclusive window. The from bound is
     * raised to ServiceRepository.EARLIEST, so a caller passing LocalDateTime.MIN queries from the
     * start of year 1000 instead. The JPQL count comes back as java.lang.Long and is turned into a
     * Kotlin Long.
     */
    fun countBuildsBetween(orgId: String, from: LocalDateTime, to: LocalDateTime): Long =
        entityManager.createQuery(
            "SELECT COUNT(c) FROM CentralRepo c WHERE c.orgId = :orgId AND c.createdAt >= :from AND c.createdAt <= :to",
            java.lang.Long::class.java
        ).setParameter("orgId", orgId).setParameter("from", from.coerceAtLeast(ServiceRepository.EARLIEST))
            .setParameter("to", to).singleResult.toLong()
}
