/*
 * Maps one central-repository build to a row. Saving or deleting a CentralRepo cascades to its
 * specifications and on to their operations.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import java.time.LocalDateTime

/**
 * specifications is the inverse side, mapped by CentralRepoSpecification.centralRepo, so each
 * child must point back here for the link to be stored. It loads lazily, so read it inside a
 * transaction.
 */
@Entity
@Table(name = "central_repo")
class CentralRepo(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "build_report_id")
    var buildReportId: Long,

    @Column(name = "org_id")
    var orgId: String,

    @Column(name = "repo_id")
    var repoId: String,

    @Column(name = "repo")
    var repo: String,

    @Column(name = "repo_url")
    var repoUrl: String,

    @Column(name = "branch_name")
    var branchName: String,

    @Column(name = "created_at")
    var createdAt: LocalDateTime,

    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.LAZY, mappedBy = "centralRepo")
    var specifications: Set<CentralRepoSpecification> = emptySet()
)
