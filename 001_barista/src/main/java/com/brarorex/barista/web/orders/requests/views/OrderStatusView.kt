/*
 * Read-only projection of an order status: its name and deletion flag.
 */
package com.brarorex.barista.web.orders.requests.views

interface OrderStatusView {
    val name: String
    val deleted: Boolean
}
