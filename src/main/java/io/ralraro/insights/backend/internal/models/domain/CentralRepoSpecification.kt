/*
 * One specification from a central-repository build, sitting between CentralRepo and its
 * operations.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.Table

/**
 * Operations load eagerly with the specification, so summing their sizes after a query needs no
 * further fetch; the owning centralRepo loads lazily. operations is the inverse side, mapped by
 * CentralRepoSpecificationOperation.specification.
 */
@Entity
@Table(name = "central_repo_specification")
class CentralRepoSpecification(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "spec_id")
    var specId: String = "",

    @Column(name = "specification")
    var specification: String,

    @Column(name = "type")
    var type: String,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "central_repo_id")
    var centralRepo: CentralRepo,

    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, mappedBy = "specification")
    var operations: Set<CentralRepoSpecificationOperation> = emptySet()
)
