/*
 * Wraps a payment view as a hypermedia model exposing only its amount, which may be null; the
 * private field reaches JSON through its Jackson annotation when nested inside order summaries.
 */
package com.brarorex.barista.web.orders.resources.view

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.web.orders.requests.views.PaymentView
import org.springframework.hateoas.RepresentationModel
import java.math.BigDecimal

class OrderViewPaymentResource(entity: PaymentView) : RepresentationModel<OrderViewPaymentResource>() {
    @JsonProperty
    private val amount: BigDecimal? = entity.amount

    override fun toString(): String = MoreObjects.toStringHelper(this)
        .add("amount", amount).toString()
}
