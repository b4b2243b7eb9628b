/*
 * URL and path helpers around an implementer-supplied render; joinUrl feeds resolveUri, and both
 * resolveUri and sourceRef pass paths through WorkflowRunSourceService.normalizePath.
 */
package io.ralraro.insights.backend.obfuscated

import java.net.URI
import java.nio.file.Paths

interface ResourcePathResolver<T> {
    fun render(value: T): String

    fun joinUrl(base: String, path: String): String {
        // URI resolution replaces the last segment of a base that lacks a trailing slash, so
        // adding the slash keeps that segment in the joined result.
        val normalizedBase = if (base.endsWith("/")) base else "$base/"
        return resolveUri(normalizedBase, path)
    }

    fun resolveUri(base: String, relative: String): String =
        URI(base).resolve(WorkflowRunSourceService.normalizePath(relative)).toString()

    // Builds "<prefix>:<path>" where the path is relative to the working directory
    fun sourceRef(prefix: String, filePath: String, ref: String): String {
        val workflowDir = Paths.get(filePath).parent ?: Paths.get("")
        val resolvedRef = workflowDir.resolve(ref).toAbsolutePath()
        val repoRelative = Paths.get(System.getProperty("user.dir")).relativize(resolvedRef).toString()
        return "$prefix:${WorkflowRunSourceService.normalizePath(repoRelative)}"
    }
}
