/*
 * Binds order-notifications properties: a limit of 200 and a rate-limit period of 15 seconds by
 * default.
 */
package com.brarorex.barista.configuration.settings

import java.time.Duration
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

/**
 * A plain class, so there is no generated equals or toString.
 */
@Component
@ConfigurationProperties(prefix = "order-notifications")
class OrderNotificationsSettings(
    var limit: Int = 200,
    var rateLimitPeriod: Duration = Duration.ofSeconds(15),
) {

}
