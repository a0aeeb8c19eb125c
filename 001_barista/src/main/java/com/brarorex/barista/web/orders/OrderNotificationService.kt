/*
 * Forwards in-process orders-updated events to WebSocket subscribers. Each event is wrapped in a
 * message and sent to one fixed STOMP topic.
 */
package com.brarorex.barista.web.orders

import com.brarorex.barista.configuration.WebSocketConfiguration
import com.brarorex.barista.domain.order.events.OrdersUpdatedEvent
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean
import org.springframework.context.event.EventListener
import org.springframework.messaging.simp.SimpMessagingTemplate
import org.springframework.stereotype.Service

@Service
@ConditionalOnBean(WebSocketConfiguration::class)
class OrderNotificationService(private val messagingTemplate: SimpMessagingTemplate) {

    private val ordersUpdatedTopic = "/topic/orders.updated"

    @EventListener
    fun onOrdersUpdated(event: OrdersUpdatedEvent) {
        val message = OrdersUpdatedMessage(event)
        // The message is converted to the broker's payload format and sent to every subscriber of
        // the topic.
        messagingTemplate.convertAndSend(ordersUpdatedTopic, message)
    }

}
