/*
 * Maps SSO settings as a single-table hierarchy: every subtype shares the sso_config table, and
 * the value in a row's sso_type picks the Kotlin class to load.
 */
package io.ralraro.insights.backend.internal.models.domain

import com.fasterxml.jackson.annotation.JsonIgnore
import jakarta.persistence.Column
import jakarta.persistence.DiscriminatorColumn
import jakarta.persistence.DiscriminatorValue
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Inheritance
import jakarta.persistence.InheritanceType
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table

// An organization's single sign-on settings; the sso_type column says which protocol a row holds.
@Entity
@Table(name = "sso_config")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "sso_type")
abstract class SSOConfig(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,

    @Column(name = "enabled")
    var enabled: Boolean = true,

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "org_id")
    var organization: Organization? = null,
)

/**
 * Rows whose sso_type is SAML load as this class, which adds an identity-provider metadata URL
 * that may be null. JPQL refers to it by the entity name SAMLConfig. It inherits id, enabled
 * (default true) and the lazily loaded organization, which Jackson leaves out of JSON.
 */
@Entity(name = "SAMLConfig")
@DiscriminatorValue("SAML")
class SAMLConfig(
    @Column(name = "idp_metadata_url")
    var idpMetadataUrl: String? = null,
) : SSOConfig()
