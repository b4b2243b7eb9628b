/*
 * Maps a row of the service_specification table to a JPA entity that records where a specification
 * is kept and what kind it is. It belongs to one Service through a lazily loaded service_id link.
 * It owns its operations, which are loaded eagerly and saved or removed along with it.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.insights.backend.obfuscated.SpecModeConverter

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Convert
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
 * mode and service have no defaults, so every instance must be built with both. SpecModeConverter
 * reads and writes the mode column.
 */
@Entity
@Table(name = "service_specification")
class ServiceSpecification(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "spec_id")
    var specId: String = "",

    @Column(name = "spec_repo_url")
    var specRepoUrl: String? = null,

    @Column(name = "spec_branch")
    var specBranch: String? = null,

    @Column(name = "spec_path")
    var specPath: String = "",

    @Column(name = "spec_type")
    var specType: String = "",

    @Column(name = "service_type")
    var serviceType: String = "",

    @Column(name = "mode")
    @Convert(converter = SpecModeConverter::class)
    var mode: SpecMode,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_id")
    var service: Service,

    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, mappedBy = "specification")
    var operations: Set<ServiceSpecificationOperation> = emptySet()
) {
    /**
     * True only in PROVIDE mode, and isStubbed is true only in CONSUME mode, so at most one of the
     * two holds.
     */
    val isTested: Boolean
        get() = mode == SpecMode.PROVIDE

    val isStubbed: Boolean
        get() = mode == SpecMode.CONSUME
}
