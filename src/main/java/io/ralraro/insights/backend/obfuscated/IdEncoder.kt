/*
 * Turns the parts that identify a thing into a short stable id: the same parts always give the
 * same id.
 */
package io.ralraro.insights.backend.obfuscated

import java.security.MessageDigest

object IdEncoder {
    fun encode(vararg parts: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(parts.joinToString("\u0000").toByteArray())
            .take(16)
            .joinToString("") { "%02x".format(it) }
}
