/*
 * Turns an order notification entity into a JSON representation that can carry hypermedia links.
 * Every field is copied from the entity once, when the resource is built. Later changes to the
 * entity are not reflected. The related order is reduced to its id.
 */
package com.brarorex.barista.web.ordernotifications.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.ordernotification.OrderNotification
import com.brarorex.barista.domain.user.User
import java.time.Instant
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "orderNotification", collectionRelation = "orderNotifications")
class OrderNotificationResource(entity: OrderNotification) : RepresentationModel<OrderNotificationResource>() {

    /**
     * Nullable because the entity's id is passed through unchanged; an entity with no id yields
     * null here.
     */
    @JsonProperty val id: Long? = entity.id
    @JsonProperty val orderId: Long = entity.order.id
    @JsonProperty val type: OrderNotification.Type = entity.type
    @JsonProperty val status: OrderNotification.Status = entity.status
    /**
     * The full User object is serialized, not just an identifier.
     */
    @JsonProperty val triggeredBy: User = entity.triggeredBy
    @JsonProperty val createdOn: Instant = entity.createdOn
    @JsonProperty val orderStatusChangedTo: String? = entity.orderStatusChangedTo

    /**
     * Lists the same fields that are exposed as JSON, for readable log output.
     */
    override fun toString(): String =
        MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("orderId", orderId)
            .add("type", type)
            .add("status", status)
            .add("triggeredBy", triggeredBy)
            .add("createdOn", createdOn)
            .add("orderStatusChangedTo", orderStatusChangedTo)
            .toString()

}
