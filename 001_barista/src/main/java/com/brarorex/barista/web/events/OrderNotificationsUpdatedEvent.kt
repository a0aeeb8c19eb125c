/*
 * Event payload holding only a timestamp, which defaults to the moment of construction.
 */
package com.brarorex.barista.web.events

import java.time.Instant

data class OrderNotificationsUpdatedEvent(val createdOn: Instant = Instant.now())
