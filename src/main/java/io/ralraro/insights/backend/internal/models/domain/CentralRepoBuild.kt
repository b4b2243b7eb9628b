/*
 * Keeps one central-repository build in a single flat row: its raw report JSON, the repository
 * identity and the timestamps.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.LocalDateTime

/**
 * buildTs defaults to the server's local time when the object is constructed, while
 * ralraroReportCreatedAt must be supplied. The report is held as a string in a json column.
 */
@Entity
@Table(name = "central_repo_build")
class CentralRepoBuild(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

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

    @Column(name = "ralraro_report_json", columnDefinition = "json")
    var ralraroReportJSON: String,

    @Column(name = "ralraro_report_created_at")
    var ralraroReportCreatedAt: LocalDateTime,

    @Column(name = "build_ts")
    var buildTs: LocalDateTime = LocalDateTime.now(),
)
