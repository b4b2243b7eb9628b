/*
 * The build's version details, filled in by the build into version-info.properties.
 */
package io.ralraro.insights.web

import java.util.Properties

object VersionInfo {
    /**
     * Loaded once, when the object is first used. If the resource is absent, getResourceAsStream
     * gives null, nothing is loaded, and every field below falls back to "unknown".
     */
    private val properties = Properties().apply {
        VersionInfo::class.java.getResourceAsStream("/version-info.properties")?.use { load(it) }
    }

    val version: String = properties.getProperty("version", "unknown")
    val gitCommit: String = properties.getProperty("gitCommit", "unknown")
    val gitShortCommit: String = properties.getProperty("gitShortCommit", "unknown")
    val group: String = properties.getProperty("group", "unknown")
    val name: String = properties.getProperty("name", "unknown")

    /**
     * Joins the fields as group:name:version (short commit). With no resource this reads
     * "unknown:unknown:unknown (unknown)".
     */
    fun describe(): String = "$group:$name:$version ($gitShortCommit)"
}
