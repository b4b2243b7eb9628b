/*
 * Adds build details taken from `VersionInfo` to the Spring Boot actuator info output. These are
 * the version, git commit (full and short), group, name and describe string, each under its own
 * key.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.web.VersionInfo
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.boot.actuate.info.Info
import org.springframework.boot.actuate.info.InfoContributor
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.VersionInfoContributor")
class VersionInfoContributor : InfoContributor {

    override fun contribute(builder: Info.Builder) {
        builder.withDetail("version", VersionInfo.version)
            .withDetail("gitCommit", VersionInfo.gitCommit)
            .withDetail("gitShortCommit", VersionInfo.gitShortCommit)
            .withDetail("group", VersionInfo.group)
            .withDetail("name", VersionInfo.name)
            .withDetail("describe", VersionInfo.describe())
    }

}
