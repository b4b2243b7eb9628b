/*
 * Stores Joda DateTime entity fields as SQL timestamps, in the JVM's zone.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter
import org.joda.time.DateTime
import java.sql.Timestamp

@Converter(autoApply = true)
class JodaDateTimeConverter : AttributeConverter<DateTime, Timestamp> {
    override fun convertToDatabaseColumn(attribute: DateTime?): Timestamp? = attribute?.let { Timestamp(it.millis) }

    override fun convertToEntityAttribute(dbData: Timestamp?): DateTime? = dbData?.let { DateTime(it.time) }
}
