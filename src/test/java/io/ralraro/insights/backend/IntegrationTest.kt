package io.ralraro.insights.backend

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.context.ActiveProfiles

// The whole program against the test database, driven through MockMvc.
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
annotation class IntegrationTest
