/*
 * Pushes order-notification update events from the Spring application context to WebSocket
 * subscribers. Each event flows from the listener to the rate limiter, then to the emitter on
 * topic orderNotifications.updated. The bean exists only when WebSocketConfiguration is present.
 */
package com.brarorex.barista.web.events

import com.brarorex.barista.configuration.WebSocketConfiguration
import com.brarorex.barista.configuration.settings.ApplicationSettings
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean
import org.springframework.context.event.EventListener
import org.springframework.messaging.simp.SimpMessagingTemplate
import org.springframework.stereotype.Controller

@Controller
@ConditionalOnBean(WebSocketConfiguration::class)
class PushOrderNotificationsUpdatedEventController(applicationSettings: ApplicationSettings, messagingTemplate: SimpMessagingTemplate) {

    private val emitter = EventEmitter<OrderNotificationsUpdatedEvent>("orderNotifications.updated", messagingTemplate)

    /**
     * Bursts are collapsed, so subscribers get at most one update per configured period, delivered
     * on an IO thread.
     */
    private val limiter = EventRateLimiter(applicationSettings.orderNotifications.rateLimitPeriod, emitter::invoke)

    @EventListener operator fun invoke(event: OrderNotificationsUpdatedEvent) = limiter.invoke(event)

}
