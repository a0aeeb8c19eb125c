/*
 * Turns order views into summary resources that link back through the controllers. toModel asks
 * the base support class for a model that already has a self link, which calls instantiateModel.
 * It then adds a status link only for operators.
 */
package com.brarorex.barista.web.orders.resources.view

import com.brarorex.barista.security.BaristaSecurityContext
import com.brarorex.barista.web.orders.MyOrdersController
import com.brarorex.barista.web.orders.OrderController
import com.brarorex.barista.web.orders.requests.views.OrderView
import org.springframework.hateoas.Link
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder
import org.springframework.stereotype.Component

@Component
class OrderViewSummaryResourceAssembler(
        private val securityContext: BaristaSecurityContext
) : RepresentationModelAssemblerSupport<OrderView, OrderViewSummaryResource>(
        MyOrdersController::class.java,
        OrderViewSummaryResource::class.java
) {
    override fun instantiateModel(entity: OrderView): OrderViewSummaryResource = OrderViewSummaryResource(entity)

    override fun toModel(entity: OrderView): OrderViewSummaryResource {
        // The self link is the MyOrdersController base path plus the id; for example, id 42 gives
        // that path with /42 appended.
        val model: OrderViewSummaryResource = createModelWithId(entity.id, entity)
        if (securityContext.user().isInRole("OPERATOR")) {
            model.add(linkStatus(entity))
        }
        return model
    }

    /**
     * Points at OrderController's path plus /{id}/status, under the rel status.
     */
    private fun linkStatus(entity: OrderView): Link {
        return WebMvcLinkBuilder.linkTo(OrderController::class.java)
                .slash(entity.id)
                .slash("status")
                .withRel("status")
    }
}
