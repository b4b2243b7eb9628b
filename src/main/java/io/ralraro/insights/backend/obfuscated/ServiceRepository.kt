/*
 * Stores the services that build reports describe, and reads back an organization's services and
 * the operation figures that the trial limit counts.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import jakarta.persistence.EntityManager
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository
import java.time.LocalDateTime

data class OperationCounts(val testedOperationsCount: Long, val stubbedOperationsCount: Long)

@Repository
@Qualifier("ralraro.ServiceRepository")
class ServiceRepository(private val entityManager: EntityManager) {
    fun save(service: Service): Long {
        entityManager.persist(service)
        return service.id
    }

    // Operations of the org's services built in the window, counted by the mode of their spec.
    fun getOperationCounts(orgId: String, from: LocalDateTime, to: LocalDateTime): OperationCounts {
        val rows = entityManager.createQuery(
            """
            SELECT spec.mode, COUNT(op) FROM ServiceSpecificationOperation op
            JOIN op.specification spec JOIN spec.service s
            WHERE s.orgId = :orgId AND s.buildTs >= :from AND s.buildTs <= :to
            GROUP BY spec.mode
            """, Array<Any>::class.java
        ).setParameter("orgId", orgId).setParameter("from", from.coerceAtLeast(EARLIEST)).setParameter("to", to)
            .resultList.associate { it[0].toString() to (it[1] as Number).toLong() }
        return OperationCounts(rows["PROVIDE"] ?: 0, rows["CONSUME"] ?: 0)
    }

    // Every build of the org's services up to toDate, on the branch when one is given.
    fun findServices(orgId: String, toDate: LocalDateTime, branch: String?): List<Service> =
        entityManager.createQuery(
            """
            SELECT s FROM Service s
            WHERE s.orgId = :orgId AND s.buildTs <= :toDate AND (:branch IS NULL OR s.branchName = :branch)
            ORDER BY s.buildTs DESC
            """, Service::class.java
        ).setParameter("orgId", orgId).setParameter("toDate", toDate).setParameter("branch", branch).resultList

    companion object {
        // The earliest time the database stores; callers may ask from LocalDateTime.MIN.
        val EARLIEST: LocalDateTime = LocalDateTime.of(1000, 1, 1, 0, 0)
    }
}
