/*
 * Builds OrderSummaryResource list items. createModelWithId instantiates the summary and adds a
 * self link to the order id under OrderController. toModel then gives OPERATOR users a status link
 * as well.
 */
package com.brarorex.barista.web.orders.resources

import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.security.BaristaSecurityContext
import com.brarorex.barista.web.orders.OrderController
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo
import org.springframework.stereotype.Component

@Component
class OrderSummaryResourceAssembler(
    private val securityContext: BaristaSecurityContext
) : RepresentationModelAssemblerSupport<Order, OrderSummaryResource>(OrderController::class.java, OrderSummaryResource::class.java) {

    override fun instantiateModel(entity: Order) = OrderSummaryResource(entity)

    public override fun toModel(entity: Order) : OrderSummaryResource {
        val resource = createModelWithId(entity.id, entity)

        // Users without OPERATOR get only the self link, which matches the role split in
        // OrderResourceAssembler.
        if (securityContext.user().isInRole("OPERATOR")) {
            resource.add(linkStatus(entity))
        }

        return resource
    }

    private fun linkStatus(entity: Order) =
            linkTo(OrderController::class.java).slash(entity.id).slash("status").withRel("status")
}
