/*
 * Path helpers for the sources a workflow run names: paths are compared with forward slashes and
 * without "./" segments or a leading slash.
 */
package io.ralraro.insights.backend.obfuscated

object WorkflowRunSourceService {
    fun normalizePath(path: String): String =
        path.replace('\\', '/')
            .split('/')
            .filter { it.isNotEmpty() && it != "." }
            .joinToString("/")
}

fun String.normalize(): String = WorkflowRunSourceService.normalizePath(this)
