/*
 * One column of a room's workflow: an order status with the summaries of its orders.
 */
package com.brarorex.barista.web.orders.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.brarorex.barista.domain.orderstatus.OrderStatus
import com.brarorex.barista.web.orderstatuses.OrderStatusResource
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "workflow", collectionRelation = "workflows")
class WorkflowResource(
    status: OrderStatus,
    @JsonProperty private val orders: List<OrderSummaryResource>
) : RepresentationModel<WorkflowResource>() {

    @JsonProperty
    private val status = OrderStatusResource(status)
}
