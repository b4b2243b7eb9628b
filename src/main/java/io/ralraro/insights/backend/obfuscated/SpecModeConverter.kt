/*
 * JPA converter between SpecMode and its stored value; it is not auto-applied, so fields must name
 * it.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

// Stores a SpecMode as its lowercase value, "provide" or "consume".
@Converter
class SpecModeConverter : AttributeConverter<SpecMode, String> {
    override fun convertToDatabaseColumn(attribute: SpecMode?): String? = attribute?.value

    /**
     * A stored value that matches no entry makes first throw NoSuchElementException. Null stays
     * null.
     */
    override fun convertToEntityAttribute(dbData: String?): SpecMode? = dbData?.let { value -> SpecMode.entries.first { it.value == value } }
}
