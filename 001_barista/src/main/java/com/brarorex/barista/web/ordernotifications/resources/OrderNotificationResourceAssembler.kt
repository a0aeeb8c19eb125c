/*
 * Assembles order notification resources whose self link is built from the base path of
 * ChangeOrderStatusController. instantiateModel copies the fields, and then the base class adds
 * the link.
 */
package com.brarorex.barista.web.ordernotifications.resources

import com.brarorex.barista.domain.ordernotification.OrderNotification
import com.brarorex.barista.web.ordernotifications.ChangeOrderNotificationStatusController
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport

class OrderNotificationResourceAssembler : RepresentationModelAssemblerSupport<OrderNotification, OrderNotificationResource>(
    ChangeOrderNotificationStatusController::class.java,
    OrderNotificationResource::class.java
) {
    /**
     * The `!!` throws a NullPointerException for a notification without an id, so only entities
     * that have an id can be converted.
     */
    override fun toModel(entity: OrderNotification) = createModelWithId(entity.id!!, entity)

    override fun instantiateModel(entity: OrderNotification): OrderNotificationResource =
        OrderNotificationResource(entity)
}
