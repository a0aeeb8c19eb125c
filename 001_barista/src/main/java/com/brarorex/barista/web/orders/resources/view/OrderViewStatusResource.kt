/*
 * Copies an order status view's name and deleted flag into a hypermedia model, each serialized
 * from a private annotated field.
 */
package com.brarorex.barista.web.orders.resources.view

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.web.orders.requests.views.OrderStatusView
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

/**
 * Sets the relation names, so HAL output uses orderStatus for a single item and orderStatuses for
 * a list.
 */
@Relation(value = "orderStatus", collectionRelation = "orderStatuses")
class OrderViewStatusResource(entity: OrderStatusView) : RepresentationModel<OrderViewStatusResource>() {
    @JsonProperty
    private val name = entity.name

    @JsonProperty
    private val deleted = entity.deleted

    override fun toString(): String = MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("deleted", deleted)
        .toString()
}
