/*
 * Sends events to the STOMP broker destination /topic/<topicName>. Callers invoke an instance like
 * a function.
 */
package com.brarorex.barista.web.events

import mu.KotlinLogging
import org.springframework.messaging.simp.SimpMessagingTemplate

class EventEmitter<in T>(
        topicName: String,
        private val messagingTemplate: SimpMessagingTemplate
) {

    private val log = KotlinLogging.logger {}

    private val destination = "/topic/$topicName"

    operator fun invoke(event: T) {
        log.trace { "Sending $event" }
        // The cast is needed because convertAndSend takes a non-null payload and T has no upper
        // bound.
        messagingTemplate.convertAndSend(destination, event as Any)
    }

}
