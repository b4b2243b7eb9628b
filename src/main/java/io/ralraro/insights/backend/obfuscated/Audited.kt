package io.ralraro.insights.backend.obfuscated

// Marks a handler whose calls are worth auditing; it changes nothing in how the handler runs.
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Audited
