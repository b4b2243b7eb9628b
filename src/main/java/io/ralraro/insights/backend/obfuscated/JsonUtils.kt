/*
 * Serializes any value to JSON with one shared Kotlin-aware Jackson mapper; null input returns
 * null.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

private val objectMapper = ObjectMapper().registerKotlinModule()

fun toJsonString(obj: Any?): String? {
    return obj?.let { objectMapper.writeValueAsString(it) }
}
