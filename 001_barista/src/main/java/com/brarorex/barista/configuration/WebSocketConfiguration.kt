/*
 * Enables STOMP messaging over WebSocket with a SockJS fallback under the production and dev
 * profiles, using Spring's in-memory broker for /topic destinations.
 */
package com.brarorex.barista.configuration

import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile
import org.springframework.core.env.Environment
import org.springframework.messaging.simp.config.MessageBrokerRegistry
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker
import org.springframework.web.socket.config.annotation.StompEndpointRegistry
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer

internal const val DESTINATION_PREFIX = "/topic"

@Configuration
@EnableWebSocketMessageBroker
@Profile("production", "dev")
class WebSocketConfiguration(private val environment: Environment) : WebSocketMessageBrokerConfigurer {
    override fun registerStompEndpoints(registry: StompEndpointRegistry) {
        // Connections are accepted only from the same origin; in dev, as the API's CORS rules
        // allow, from any origin.
        registry.addEndpoint("/api/notifications")
            .setAllowedOriginPatterns(*if (environment.matchesProfiles("dev")) arrayOf("*") else emptyArray())
            .withSockJS()
    }

    override fun configureMessageBroker(config: MessageBrokerRegistry) {
        // Client messages addressed to /app go to annotated message handlers, while /topic
        // destinations go straight to the broker.
        config.setApplicationDestinationPrefixes("/app")
        config.enableSimpleBroker(DESTINATION_PREFIX)
    }
}
