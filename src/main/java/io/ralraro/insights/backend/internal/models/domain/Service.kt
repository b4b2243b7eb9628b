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

// One service as one build saw it: a repository and config path, with the specifications it
// provides and consumes.
@Entity
@Table(name = "service")
class Service(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "build_report_id")
    var buildReportId: Long,

    @Column(name = "org_id")
    var orgId: String,

    @Column(name = "repo_id")
    var repoId: String,

    @Column(name = "repo_name")
    var repoName: String,

    @Column(name = "repo_url")
    var repoUrl: String,

    @Column(name = "branch_name")
    var branchName: String,

    @Column(name = "ralraro_config_path")
    var ralraroConfigPath: String,

    @Column(name = "build_ts")
    var buildTs: LocalDateTime,

    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.LAZY, mappedBy = "service")
    var specifications: Set<ServiceSpecification> = emptySet()
)
