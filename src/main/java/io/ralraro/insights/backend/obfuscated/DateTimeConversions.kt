/*
 * Extension functions that turn zoned values into `java.time.LocalDateTime`.
 */
package io.ralraro.insights.backend.obfuscated

import org.joda.time.DateTime
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

// Conversions to java.time LocalDateTime; zoned values are normalized to UTC
fun ZonedDateTime.toUtcLocalDateTime(): LocalDateTime = this.withZoneSameInstant(ZoneId.of("UTC")).toLocalDateTime()

/**
 * Keeps the wall-clock time in the Joda value's own zone; it does not convert to UTC.
 */
fun DateTime.toLocalDateTime(): LocalDateTime = LocalDateTime.ofInstant(this.toDate().toInstant(), zone.toTimeZone().toZoneId())
