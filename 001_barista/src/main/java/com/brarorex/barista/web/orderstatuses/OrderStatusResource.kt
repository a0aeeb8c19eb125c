/*
 * An order status as the client sees it: id, name, type, whether it needs the order charged, and
 * whether it is deleted.
 */
package com.brarorex.barista.web.orderstatuses

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.orderstatus.OrderStatus
import com.brarorex.barista.domain.orderstatus.OrderStatusType
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

/**
 * The relation names become the HAL link and embedded keys, so a list of these statuses is
 * embedded under "orderStatuses".
 */
@Relation(value = "orderStatus", collectionRelation = "orderStatuses")
class OrderStatusResource(entity: OrderStatus) : RepresentationModel<OrderStatusResource>() {
    /**
     * Each value is copied from the entity once, at construction, so later changes to that
     * OrderStatus do not show in this resource.
     */
    @JsonProperty
    private val id: Long = entity.id

    @JsonProperty
    private val name: String = entity.name

    @JsonProperty
    private val type: OrderStatusType = entity.type

    @JsonProperty
    private val charging = entity.isCharging

    @JsonProperty
    private val deleted = entity.isDeleted

    /**
     * Lists the same five values as the JSON body, without the links.
     */
    override fun toString(): String = MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("type", type)
        .add("charging", charging)
        .add("deleted", deleted)
        .toString()
}
