/*
 * A JPA converter that stores an integer list as bracketed comma-separated text, such as [1,2,3],
 * and parses it back into a list.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

@Converter
class IntegerListConverter : AttributeConverter<List<Int>, String> {
    fun formatList(list: List<Int>?): String {
        // Null and empty both store as "[]", so they cannot be told apart after a round trip.
        if (list == null || list.isEmpty()) return "[]"
        return list.joinToString(separator = ",", prefix = "[", postfix = "]")
    }

    fun parseList(value: String?): List<Int> {
        if (value.isNullOrBlank() || value == "[]") return emptyList()
        val content = value.removePrefix("[").removeSuffix("]")
        // Entries that fail toIntOrNull are silently dropped. For example, "[1,x,3]" reads as
        // [1,3], and "[1, 2]" reads as [1] because " 2" is not trimmed.
        return content.split(",").mapNotNull { it.toIntOrNull() }
    }

    override fun convertToDatabaseColumn(attribute: List<Int>?): String {
        return formatList(attribute)
    }

    override fun convertToEntityAttribute(dbData: String?): List<Int> {
        return parseList(dbData)
    }
}
