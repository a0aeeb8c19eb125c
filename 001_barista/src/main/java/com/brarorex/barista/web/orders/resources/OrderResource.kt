/*
 * Builds the outward JSON representation of one order from an Order entity, a caller-supplied list
 * of job files, a product matching status and the requesting principal. Every property is read
 * once in the constructor, so the resource is a snapshot and later changes to the entity are not
 * reflected in it. Jackson writes each @JsonProperty field, while RepresentationModel lets
 * hypermedia links be attached alongside them. The principal is consulted only to decide whether
 * operator-only custom data is included.
 */
package com.brarorex.barista.web.orders.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.jobfile.PageAnalysis
import com.brarorex.barista.domain.jobfile.PageMetadata
import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.order.productmatching.ProductMatchingStatus
import com.brarorex.barista.domain.user.User
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.orderstatuses.OrderStatusResource
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation
import java.time.Instant

// When a product has this name, OrderSummaryResource shows the order's stored productName instead.
const val LEGACY_DELETED_PRODUCT_NAME = "LEGACY_DELETED_PRODUCT"

/**
 * Names a single item "order" and a collection "orders" when Spring HATEOAS embeds these
 * resources, for example under HAL _embedded.
 */
@Relation(value = "order", collectionRelation = "orders")
class OrderResource(
        entity: Order,
        jobFiles: List<JobFile>,
        productMatchStatus : ProductMatchingStatus,
        principal: BaristaPrincipal
) : RepresentationModel<OrderResource>() {

    @JsonProperty
    val id = entity.id

    /**
     * Only the room's id is exposed, not the room itself.
     */
    @JsonProperty
    val roomId = entity.room.id

    /**
     * The User object is serialized as a whole, so its own Jackson mapping decides what appears.
     */
    @JsonProperty
    val user = entity.user

    /**
     * Status is wrapped in OrderStatusResource instead of exposing the entity's status object
     * directly.
     */
    @JsonProperty
    val status = OrderStatusResource(entity.status)

    @JsonProperty
    val submitted = entity.submitted

    @JsonProperty
    val statusUpdated = entity.statusUpdated

    @JsonProperty
    val lastActivity = entity.lastActivity

    @JsonProperty
    val title = entity.title

    @JsonProperty
    val costEstimate = entity.costEstimate

    /**
     * Payment is exposed as the entity's own object, unlike status, which gets a resource wrapper.
     */
    @JsonProperty
    val payment = entity.payment

    @JsonProperty
    val additionalInstructions = entity.additionalInstructions

    @JsonProperty
    val deliveryOptionName = entity.deliveryOptionName

    @JsonProperty
    val deliveryOptionDescription = entity.deliveryOptionDescription

    @JsonProperty
    val deliveryOptionDetailsLabel = entity.deliveryOptionDetailsLabel

    @JsonProperty
    val deliveryOptionDetails = entity.deliveryOptionDetails

    /**
     * Job files come from the constructor argument, not from the entity, so the caller decides
     * which files and download URLs appear.
     */
    @JsonProperty
    val jobFiles = jobFiles


    @JsonProperty
    val physicalCopySupplied = entity.physicalCopySupplied


    // A deleted legacy product falls back to the name stored on the order
    @JsonProperty
    val productName: String? =
            if (entity.product.name == "LEGACY_DELETED_PRODUCT") entity.productName
            else entity.product.name

    /**
     * productId always comes from the linked product, even when productName fell back to the
     * order's stored name.
     */
    @JsonProperty
    val productId = entity.product.id


    @JsonProperty
    val due = entity.due

    @JsonProperty
    val copies = entity.copies

    @JsonProperty
    val color = entity.color

    @JsonProperty
    val printOnBothSides = entity.printOnBothSides

    @JsonProperty
    val paperStock = entity.paperStock

    @JsonProperty
    val collating = entity.collating

    @JsonProperty
    val frontCover = entity.frontCover

    @JsonProperty
    val backCover = entity.backCover

    @JsonProperty
    val binding = entity.binding

    @JsonProperty
    val cutting = entity.cutting

    @JsonProperty
    val holePunching = entity.holePunching

    @JsonProperty
    val folding = entity.folding

    @JsonProperty
    val packaging = entity.packaging

    @JsonProperty
    val laminating = entity.laminating

    @JsonProperty
    val proofRequired = entity.proofRequired

    @JsonProperty
    val material = entity.material

    @JsonProperty
    val custom = entity.custom

    // Only exposed to operators
    @JsonProperty
    val customOperatorOnly = if (principal.isInRole("OPERATOR")) entity.customOperatorOnly else null

    /**
     * Matching status is supplied by the caller rather than read from the entity.
     */
    @JsonProperty
    val productMatchStatus = productMatchStatus


    /**
     * Per-file entry of jobFiles, built by the caller and serialized field by field; id,
     * deletedOn, deletedBy and downloadUrl may be null.
     */
    data class JobFile(
            val id: Long?,
            val name: String,
            val size: Long,
            val uploadedOn: Instant,
            val uploadedBy: User,
            val deleted: Boolean,
            val deletedOn: Instant?,
            val deletedBy: User?,
            val pageAnalysis: PageAnalysis,
            val pageMetadata: PageMetadata,
            val downloadUrl: String?,
    )

    /**
     * Lists every exposed property in declaration order, but not the links held by
     * RepresentationModel; a property added above must also be added here to show up in logs.
     * customOperatorOnly prints the already-filtered value, so it is null for non-operators.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("roomId", roomId)
                .add("user", user)
                .add("status", status)
                .add("submitted", submitted)
                .add("statusUpdated", statusUpdated)
                .add("lastActivity", lastActivity)
                .add("title", title)
                .add("costEstimate", costEstimate)
                .add("payment", payment)
                .add("additionalInstructions", additionalInstructions)
                .add("deliveryOptionName", deliveryOptionName)
                .add("deliveryOptionDescription", deliveryOptionDescription)
                .add("deliveryOptionDetailsLabel", deliveryOptionDetailsLabel)
                .add("deliveryOptionDetails", deliveryOptionDetails)
                .add("jobFiles", jobFiles)
                .add("physicalCopySupplied", physicalCopySupplied)
                .add("productName", productName)
                .add("productId", productId)
                .add("due", due)
                .add("copies", copies)
                .add("color", color)
                .add("printOnBothSides", printOnBothSides)
                .add("paperStock", paperStock)
                .add("collating", collating)
                .add("frontCover", frontCover)
                .add("backCover", backCover)
                .add("binding", binding)
                .add("cutting", cutting)
                .add("holePunching", holePunching)
                .add("folding", folding)
                .add("packaging", packaging)
                .add("laminating", laminating)
                .add("proofRequired", proofRequired)
                .add("material", material)
                .add("custom", custom)
                .add("customOperatorOnly", customOperatorOnly)
                .add("productMatchStatus", productMatchStatus)
                .toString()
    }
}
