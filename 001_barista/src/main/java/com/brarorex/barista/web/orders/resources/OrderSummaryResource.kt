/*
 * A flat JSON view of an Order for list responses, filled once from the entity when it is
 * constructed, so later changes to the order do not show. Private fields are still serialized
 * because each carries @JsonProperty. @Relation names a single item order and an embedded list
 * orders. Links are added afterwards by OrderSummaryResourceAssembler.
 */
package com.brarorex.barista.web.orders.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.cost.CostEstimate
import com.brarorex.barista.domain.jobfile.JobFile
import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.order.Payment
import com.brarorex.barista.domain.user.User
import com.brarorex.barista.web.orderstatuses.OrderStatusResource
import java.time.Instant
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "order", collectionRelation = "orders")
class OrderSummaryResource(
    entity: Order
) : RepresentationModel<OrderSummaryResource>() {

    @JsonProperty
    private val id: Long = entity.id

    @JsonProperty
    private val user: User = entity.user

    @JsonProperty
    private val status: OrderStatusResource = OrderStatusResource(entity.status)

    @JsonProperty
    private val submitted: Instant = entity.submitted

    @JsonProperty
    private val lastActivity: Instant = entity.lastActivity

    @JsonProperty
    private val title: String = entity.title

    @JsonProperty
    private val payment: Payment = entity.payment

    @JsonProperty
    private val costEstimate: CostEstimate? = entity.costEstimate

    /**
     * Only the first job file is exposed. It is null when the order has none.
     */
    @JsonProperty
    private val jobFile: JobFile? = entity.jobFiles.firstOrNull()

    /**
     * If the product is named LEGACY_DELETED_PRODUCT, the order's own productName is used and may
     * be null. Any other name, such as A4 Flyer, is passed through unchanged.
     */
    @JsonProperty
    private val productName: String? = if (entity.product.name == LEGACY_DELETED_PRODUCT_NAME) entity.productName else entity.product.name

    @JsonProperty
    private val productId = entity.product.id

    @JsonProperty
    private val due: Instant? = entity.due

    /**
     * Lists every serialized field for logging. The links are not included.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("id ", id)
            .add("user", user)
            .add("status", status)
            .add("submitted ", submitted)
            .add("lastActivity", lastActivity)
            .add("title ", title)
            .add("payment", payment)
            .add("costEstimate", costEstimate)
            .add("jobFile", jobFile)
            .add("productName", productName)
            .add("productId", productId)
            .add("due", due)
            .toString()
    }
}
