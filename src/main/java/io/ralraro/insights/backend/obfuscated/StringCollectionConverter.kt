/*
 * A JPA converter that stores a string collection as a JSON array, using a single shared Jackson
 * ObjectMapper with the Kotlin module. Because autoApply is false, it applies only to attributes
 * that name it explicitly.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

@Converter(autoApply = false)
class StringCollectionConverter : AttributeConverter<Collection<String>, String> {
    companion object {
        private val objectMapper = ObjectMapper().registerKotlinModule()
    }


    fun Collection<String>?.serialize(): String {
        // A null attribute is written as an empty JSON array, the same as an empty collection.
        return objectMapper.writeValueAsString(this ?: emptyList<String>())
    }

    fun String?.deserialize(): Collection<String> {
        // Null or blank column values read as an empty list. Malformed JSON still makes readValue
        // throw.
        if (this.isNullOrBlank()) {
            return emptyList()
        }

        // The anonymous TypeReference keeps the List<String> element type at runtime. The result
        // is always a List, whatever Collection type was originally stored.
        return objectMapper.readValue(this, object: TypeReference<List<String>>() {})
    }

    override fun convertToDatabaseColumn(attribute: Collection<String>?): String {
        return attribute.serialize()
    }

    override fun convertToEntityAttribute(dbData: String?): Collection<String> {
        return dbData.deserialize()
    }
}
