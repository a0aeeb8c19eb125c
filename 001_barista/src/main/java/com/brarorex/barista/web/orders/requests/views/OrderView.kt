/*
 * Read-only projection of an order's summary fields, nesting payment, status and product
 * projections as their own interfaces.
 */
package com.brarorex.barista.web.orders.requests.views

import java.time.Instant

interface OrderView {
    val id: Long
    val title: String
    val productName: String
    val lastActivity: Instant
    val statusUpdated: Instant
    val payment: PaymentView
    val status: OrderStatusView
    val product: ProductView
}
