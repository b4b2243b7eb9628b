/*
 * The plain-text template engine for notification mails, reading templates/mail/<name>.txt from
 * the classpath.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.thymeleaf.TemplateEngine
import org.thymeleaf.spring6.SpringTemplateEngine
import org.thymeleaf.templatemode.TemplateMode
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver

@Configuration
class MailTemplateConfig {

    /**
     * A template name n resolves to templates/mail/n.txt on the classpath and is read as UTF-8.
     */
    @Bean
    fun textTemplateEngine(): TemplateEngine = SpringTemplateEngine().apply {
        setTemplateResolver(ClassLoaderTemplateResolver().apply {
            prefix = "templates/mail/"
            suffix = ".txt"
            // TEXT mode parses the file as plain text with inline expressions, not as markup.
            templateMode = TemplateMode.TEXT
            characterEncoding = "UTF-8"
        })
    }
}
