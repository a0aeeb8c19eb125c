/*
 * Emails a customer when their order's status becomes in progress or completed, running through
 * Spring's @Async. statusUpdated chooses the room's notification settings for the new status and
 * builds the template values with templateData. It passes both, with the customer's email address,
 * to SendEmailNotificationService. Any failure is logged and then rethrown.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.domain.emailnotification.SendEmailNotificationService
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationSettings
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationType
import com.brarorex.barista.domain.orderstatus.OrderStatusType
import mu.KLogger
import mu.KotlinLogging
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service

@Service
class OrderStatusUpdatedNotificationService(
    private val sendEmailNotificationService: SendEmailNotificationService,
    private val linkGeneratorService: LinkGeneratorService
) {
    private val log: KLogger = KotlinLogging.logger {}

    @Async
    fun statusUpdated(order: Order, baseUrl: String) {
        try {
            sendEmailNotificationService.process(order.user.email, emailNotificationSettings(order), templateData(order, baseUrl))
        } catch (e: Exception) {
            log.error(e) { "Unexpected error occurred while sending order submitted email notification." }
            // For a void @Async method, a rethrown exception goes to Spring's async
            // uncaught-exception handler and does not reach the caller.
            throw e
        }
    }

    /**
     * Both links target customer pages under baseUrl; for room 7 and order 42 the orderLink path
     * is /customer/rooms/7/orders/42.
     */
    fun templateData(order: Order, baseUrl: String): Map<String, String> {
        val data = mapOf(
            "customerName" to order.user.displayName,
            "roomName" to order.room.name,
            "productName" to order.product.name,
            "homeLink" to linkGeneratorService.getLink(UserType.CUSTOMER, baseUrl, "/customer"),
            "orderLink" to linkGeneratorService.getLink(UserType.CUSTOMER, baseUrl, "/customer/rooms/${order.room.id}/orders/${order.id}")
        )

        log.debug { "Template data: $data" }

        return data
    }

    /**
     * Only InProgress and Completed have settings; any other status throws
     * IllegalArgumentException before an email is sent.
     */
    private fun emailNotificationSettings(order: Order): EmailNotificationSettings = when (order.status.type) {
        OrderStatusType.InProgress -> order.room.notificationSettings(EmailNotificationType.CUSTOMER_ORDER_STATUS_IN_PROGRESS)
        OrderStatusType.Completed -> order.room.notificationSettings(EmailNotificationType.CUSTOMER_ORDER_STATUS_COMPLETED)
        else -> throw IllegalArgumentException("Status ${order.status.type} is not supported.")
    }
}
