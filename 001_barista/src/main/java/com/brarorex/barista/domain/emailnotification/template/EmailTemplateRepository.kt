/*
 * Loads an email template's text and HTML bodies from files in the configured templates folder.
 * Each file is named by the notification type's template name plus ".txt" or ".html". Every lookup
 * resolves the folder again through EmailTemplatesLocation. Any failure, whether a bad folder, a
 * missing file or a read error, surfaces as TemplateNotFound.
 */
package com.brarorex.barista.domain.emailnotification.template

import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationType
import java.io.IOException
import java.nio.file.Paths
import mu.KotlinLogging
import org.springframework.stereotype.Repository

@Repository
class EmailTemplateRepository(private val emailNotificationTemplatesLocation: EmailTemplatesLocation) {

    private val log = KotlinLogging.logger {}

    @Throws(TemplateNotFound::class)
    fun find(type: EmailNotificationType): EmailTemplate {
        // Reads the text file first, so if that fails the HTML file is never read; both files must
        // exist for a template to be returned.
        return EmailTemplate(find(type.templateName, ".txt"), find(type.templateName, ".html"))
    }

    private fun find(templateName: String, extension: String): String {
        val emailTemplatesFolder = try {
            emailNotificationTemplatesLocation.resolve()
        } catch (e: EmailTemplatesLocation.InvalidEmailTemplatesLocation) {
            throw TemplateNotFound(e)
        }
        // For example, template name "customer-order-submitted" with ".txt" gives
        // <folder>/customer-order-submitted.txt.
        val templateFile = Paths.get(emailTemplatesFolder, templateName + extension).toFile()
        if (templateFile.exists() && templateFile.isFile) {
            try {
                return templateFile.readText()
            } catch (e: IOException) {
                log.warn { "Could not load the email notification template from $templateFile. Details: ${e.message}" }
                throw TemplateNotFound(e)
            }
        } else {
            log.debug { "Template file '${templateFile.absolutePath}' does not exist." }
            throw TemplateNotFound()
        }
    }

    /**
     * Carries no cause when the file is absent, and carries the underlying exception when
     * resolving the folder or reading the file fails.
     */
    class TemplateNotFound : Exception {
        constructor() : super()
        constructor(cause: Throwable) : super(cause)
    }
}
