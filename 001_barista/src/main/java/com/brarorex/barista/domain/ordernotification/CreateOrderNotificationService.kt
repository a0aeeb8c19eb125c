/*
 * Saves a notification recording an action on an order and the user who triggered it. It also
 * hands publication of an OrderNotificationsUpdatedEvent to afterCommit. The order status name is
 * stored only when the notification type is STATUS_CHANGED.
 */
package com.brarorex.barista.domain.ordernotification

import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.ordernotification.OrderNotification.Type
import com.brarorex.barista.domain.ordernotification.OrderNotification.Type.STATUS_CHANGED
import com.brarorex.barista.domain.user.User
import com.brarorex.barista.transaction.afterCommit
import com.brarorex.barista.web.events.OrderNotificationsUpdatedEvent
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class CreateOrderNotificationService(
    private val repository: OrderNotificationRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
) {

    @Transactional
    operator fun invoke(type: Type, order: Order, triggeredBy: User) {
        // Publication goes through afterCommit rather than being called directly. The event is
        // built with no arguments, so it names no particular notification or order.
        afterCommit { applicationEventPublisher.publishEvent(OrderNotificationsUpdatedEvent()) }

        // status and createdOn keep their defaults, so every new notification starts UNREAD and is
        // stamped with the current instant.
        repository.save(
            OrderNotification(
                type = type,
                order = order,
                triggeredBy = triggeredBy,
                // set order status domain event only on status change
                orderStatusChangedTo = order.status.takeIf { type == STATUS_CHANGED }?.name
            )
        )
    }
}
