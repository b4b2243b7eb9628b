/*
 * An organization, identified by a random UUID string, together with its SSO configurations.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.organization.OrgInfo
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import java.util.UUID

/**
 * ssoConfigs is the inverse side, mapped by SSOConfig.organization, and loads lazily. Adding to it
 * alone does not store the link.
 */
@Entity
@Table(name = "organization")
class Organization(
    @Id
    @Column(name = "id")
    var id: String = UUID.randomUUID().toString(),

    @Column(name = "name")
    var name: String,

    @OneToMany(mappedBy = "organization", fetch = FetchType.LAZY)
    var ssoConfigs: MutableSet<SSOConfig> = mutableSetOf(),
) {
    /**
     * Copies only id and name, leaving the SSO configs out.
     */
    fun toOrgInfo(): OrgInfo = OrgInfo(id = id, name = name)
}
