/*
 * Read-only projection of an order payment, whose amount may be null.
 */
package com.brarorex.barista.web.orders.requests.views

import java.math.BigDecimal

interface PaymentView {
    val amount: BigDecimal?
}
