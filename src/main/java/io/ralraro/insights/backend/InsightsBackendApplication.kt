package io.ralraro.insights.backend

import com.fasterxml.jackson.datatype.joda.JodaModule
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean

@SpringBootApplication
class InsightsBackendApplication {
    // Test data records carry Joda DateTime timestamps; Spring Boot registers Module beans with its ObjectMapper.
    @Bean
    fun jodaModule() = JodaModule()
}

fun main(args: Array<String>) {
    runApplication<InsightsBackendApplication>(*args)
}
