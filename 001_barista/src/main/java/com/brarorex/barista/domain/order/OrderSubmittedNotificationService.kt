/*
 * Emails the customer when an order is submitted, running through Spring's @Async. process reads
 * the room's settings for the submitted-order notification and builds template values with
 * templateData. It passes both, with the customer's email address, to
 * SendEmailNotificationService. Failures are logged and rethrown.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.domain.emailnotification.SendEmailNotificationService
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationType
import mu.KLogger
import mu.KotlinLogging
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service

@Service
class OrderSubmittedNotificationService(
    private val sendEmailNotificationService: SendEmailNotificationService,
    private val linkGeneratorService: LinkGeneratorService
) {
    private val log: KLogger = KotlinLogging.logger {}

    @Async
    fun process(order: Order, baseUrl: String) {
        try {
            sendEmailNotificationService.process(
                order.user.email,
                order.room.notificationSettings(EmailNotificationType.CUSTOMER_ORDER_SUBMITTED),
                templateData(order, baseUrl)
            )
        } catch (e: Exception) {
            log.error(e) { "Unexpected error occurred while sending order submitted email notification." }
            throw e
        }
    }

    /**
     * Builds the same keys and links as the status-updated service; for room 3 and order 10,
     * orderLink ends in /customer/rooms/3/orders/10.
     */
    fun templateData(order: Order, baseUrl: String): Map<String, String> {
        val data = mapOf(
            "customerName" to order.user.displayName,
            "roomName" to order.room.name,
            "productName" to order.product.name,
            "homeLink" to linkGeneratorService.getLink(UserType.CUSTOMER, baseUrl, "/customer"),
            "orderLink" to linkGeneratorService.getLink(UserType.CUSTOMER, baseUrl, "/customer/rooms/${order.room.id}/orders/${order.id}")
        )

        // The logged map contains the customer's display name and appears only when debug logging
        // is on.
        log.debug { "Template data: $data" }

        return data
    }
}
