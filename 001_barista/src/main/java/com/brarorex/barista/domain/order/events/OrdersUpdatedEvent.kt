/*
 * Event naming a user, whether orders were created, and when.
 */
package com.brarorex.barista.domain.order.events

data class OrdersUpdatedEvent(
    val userId: Long,
    val created: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
