/*
 * Flattens an order view into a hypermedia summary whose fields are all copied once, when the
 * object is constructed. Status and payment become nested resource objects rather than raw views.
 * The product name is picked either from the linked product or from the order's own copy.
 */
package com.brarorex.barista.web.orders.resources.view

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.web.orders.requests.views.OrderView
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation
import java.time.Instant

/**
 * Gives HAL output the relation names order and orders, which are used when summaries are embedded
 * in a collection.
 */
@Relation(value = "order", collectionRelation = "orders")
class OrderViewSummaryResource(entity: OrderView) : RepresentationModel<OrderViewSummaryResource>() {
    @JsonProperty
    private val id = entity.id

    @JsonProperty
    private val status = OrderViewStatusResource(entity.status)

    @JsonProperty
    private val lastActivity: Instant = entity.lastActivity

    @JsonProperty
    private val title = entity.title

    @JsonProperty
    private val payment = OrderViewPaymentResource(entity.payment)

    // For the legacy deleted product, fall back to the product name stored on the order.
    @JsonProperty
    private val productName = when (entity.product.name) {
        "LEGACY_DELETED_PRODUCT" -> entity.productName
        else -> entity.product.name
    }


    override fun toString(): String = MoreObjects.toStringHelper(this)
        .add("id ", id)
        .add("status", status)
        .add("lastActivity", lastActivity)
        .add("payment", payment)
        .add("title ", title)
        .add("productName", productName)
        .toString()
}
