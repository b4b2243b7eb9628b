package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes
import java.time.LocalDateTime
import java.util.UUID

// The test data, config and metadata that one service build sent.
@Entity
@Table(name = "test_data")
class TestData(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "service_id")
    var serviceId: Long,

    @Column(name = "test_data_json", columnDefinition = "json")
    var testDataJson: String? = null,

    @Column(name = "ralraro_config_json", columnDefinition = "json")
    var ralraroConfigJson: String? = null,

    @Column(name = "metadata_json", columnDefinition = "json")
    var metadataJson: String? = null,

    @Column(name = "license_id")
    @JdbcTypeCode(SqlTypes.VARCHAR)
    var licenseId: UUID? = null,

    @Column(name = "source_ip")
    var sourceIP: String,

    @Column(name = "created_ts")
    var createdTs: LocalDateTime = LocalDateTime.now(),

    @Column(name = "updated_ts")
    var updatedTs: LocalDateTime = LocalDateTime.now(),
)
