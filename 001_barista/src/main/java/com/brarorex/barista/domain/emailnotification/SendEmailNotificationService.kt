/*
 * Decides whether a notification goes out, renders it with EmailRenderer and hands it to
 * EmailSender. The outcome comes back as an EmailNotificationStatus instead of an exception for
 * the expected failures.
 */
package com.brarorex.barista.domain.emailnotification

import com.brarorex.barista.domain.emailnotification.template.EmailTemplateRepository
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationSettings
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class SendEmailNotificationService(
    private val emailRenderer: EmailRenderer,
    private val emailSender: EmailSender,
) {
    private val log = KotlinLogging.logger {}

    /**
     * The checks run in order. A disabled setting returns OFF even when the address is null, and
     * only after that does a null address give ERROR_USER_MISSING_EMAIL. Nothing is rendered in
     * either case.
     */
    fun process(to: String?, settings: EmailNotificationSettings, templateData: Map<String, Any?>): EmailNotificationStatus {
        if (!settings.enabled) {
            log.debug { "Email notification for ${settings.type} will not be sent, because email notifications are disabled." }
            return EmailNotificationStatus.OFF
        }

        if (to == null) {
            log.debug { "Email notification will not be sent, because user has no email address." }
            return EmailNotificationStatus.ERROR_USER_MISSING_EMAIL
        }

        // Only the three caught failures map to statuses, and any other exception from rendering
        // or sending reaches the caller. A missing template or a rendering error stops the call
        // before anything is sent.
        return try {
            log.debug { "Rendering email notification for '${settings.type}'." }
            val notification = emailRenderer.render(settings, templateData)
            log.debug { "Email notification for '${settings.type.name}' renderred successfully." }
            log.debug { "Sending $notification" }
            emailSender.send(to, notification)
            log.debug { "Notification for '${settings.type.name}' sent successfully." }
            EmailNotificationStatus.SENT
        } catch (e: EmailTemplateRepository.TemplateNotFound) {
            log.warn { "Email notification template for '${settings.type.name}' is missing." }
            EmailNotificationStatus.ERROR_MISSING_TEMPLATE
        } catch (e: EmailRenderer.RenderingError) {
            log.warn(e) { "Cannot render email notification for '${settings.type.name}'." }
            EmailNotificationStatus.ERROR_RENDERING
        } catch (e: EmailSender.SendFailed) {
            log.info { "Failed to send email notification for '${settings.type.name}'. Details: ${e.message}" }
            EmailNotificationStatus.ERROR_SENDING
        }
    }
}
