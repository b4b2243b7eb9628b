/*
 * One operation of a central-repository specification; OpenAPI and AsyncAPI kinds share one table.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table

/**
 * OpenAPI rows use path, method and responseCode, and AsyncAPI rows use operation, channel and
 * action, matching the two CentralRepoOperation subtypes. The other group may stay null, while
 * operationId and specType are always required.
 */
@Entity
@Table(name = "central_repo_specification_operation")
class CentralRepoSpecificationOperation(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "operation_id")
    var operationId: String,

    @Column(name = "spec_type")
    var specType: String,

    @Column(name = "path")
    var path: String? = null,

    @Column(name = "method")
    var method: String? = null,

    @Column(name = "response_code")
    var responseCode: Int? = null,

    @Column(name = "operation")
    var operation: String? = null,

    @Column(name = "channel")
    var channel: String? = null,

    @Column(name = "action")
    var action: String? = null,

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "central_repo_specification_id")
    var specification: CentralRepoSpecification,
)
