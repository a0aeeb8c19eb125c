/*
 * Holds the order choices needed to estimate a job's cost, filled in directly or copied from an
 * existing Order. Only room, product and delivery option are required. Every other option is
 * nullable, and null means the option was not chosen. The secondary constructor maps each option
 * the order has into its matching DTO, carries absent ones through as null, and totals page counts
 * across the order's job files that are not deleted.
 */
package com.brarorex.barista.web.cost

import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.web.orders.requests.dto.BindingAttributeDTO
import com.brarorex.barista.web.orders.requests.dto.BindingDTO
import com.brarorex.barista.web.orders.requests.dto.ColorDTO
import com.brarorex.barista.web.orders.requests.dto.CopiesDTO
import com.brarorex.barista.web.orders.requests.dto.CustomDTO
import com.brarorex.barista.web.orders.requests.dto.CustomFieldDTO
import com.brarorex.barista.web.orders.requests.dto.FrontCoverDTO
import com.brarorex.barista.web.orders.requests.dto.MaterialDTO
import com.brarorex.barista.web.orders.requests.dto.PackagingDTO
import com.brarorex.barista.web.orders.requests.dto.PageMetadataDTO
import com.brarorex.barista.web.orders.requests.dto.PaperStockDTO
import com.brarorex.barista.web.orders.requests.dto.PrintOnBothSidesDTO
import com.brarorex.barista.web.orders.requests.dto.SimpleOptionDTO

import java.time.Instant

/**
 * When created is omitted it defaults to the moment the request is built, so two otherwise
 * identical requests made at different times are not equal under the generated equals. Passing
 * null explicitly keeps it null.
 */
data class EstimateCostRequest(
    val roomId: Long,
    val productId: Long,
    val deliveryOptionName: String,
    val created: Instant? = Instant.now(),
    val due: Instant? = null,
    val copies: CopiesDTO? = null,
    val color: ColorDTO? = null,
    val printOnBothSides: PrintOnBothSidesDTO? = null,
    val paperStock: PaperStockDTO? = null,
    val collating: SimpleOptionDTO? = null,
    val frontCover: FrontCoverDTO? = null,
    val backCover: SimpleOptionDTO? = null,
    val binding: BindingDTO? = null,
    val cutting: SimpleOptionDTO? = null,
    val holePunching: SimpleOptionDTO? = null,
    val folding: SimpleOptionDTO? = null,
    val packaging: PackagingDTO? = null,
    val laminating: SimpleOptionDTO? = null,
    val proofRequired: SimpleOptionDTO? = null,
    val material: MaterialDTO? = null,
    val custom: CustomDTO? = null,
    val customOperatorOnly: CustomDTO? = null,
    val pages: PageMetadataDTO? = null
) {
    /**
     * Copies the order's submitted time into created, not the current time. Binding attributes and
     * custom fields keep the order's list order, and customOperatorOnly is mapped exactly like
     * custom. Unlike the other options, pages is never null: with no live job files both sums are
     * zero. With live files of 3 colour and 5 grey pages and of 2 colour and 0 grey pages, plus a
     * deleted file that adds nothing, the result is 5 colour and 5 grey.
     */
    constructor(order: Order) : this(
        roomId = order.room.id,
        productId = order.product.id,
        deliveryOptionName = order.deliveryOptionName,
        created = order.submitted,
        due = order.due,
        copies = order.copies?.let { CopiesDTO(it.quantity) },
        color = order.color?.let { ColorDTO(it.enabled) },
        printOnBothSides = order.printOnBothSides?.let { PrintOnBothSidesDTO(it.enabled) },
        paperStock = order.paperStock?.let { PaperStockDTO(it.size, it.color, it.type) },
        collating = order.collating?.let { SimpleOptionDTO(it.name) },
        frontCover = order.frontCover?.let { FrontCoverDTO(it.name, it.printOnCover) },
        backCover = order.backCover?.let { SimpleOptionDTO(it.name) },
        binding = order.binding?.let { b -> BindingDTO(
            b.name,
            b.attributes.map { a -> BindingAttributeDTO(a.name, a.value) }
        ) },
        cutting = order.cutting?.let { SimpleOptionDTO(it.name) },
        holePunching = order.holePunching?.let { SimpleOptionDTO(it.name) },
        folding = order.folding?.let { SimpleOptionDTO(it.name) },
        packaging = order.packaging?.let { PackagingDTO(it.name, it.itemsPerSet) },
        laminating = order.laminating?.let { SimpleOptionDTO(it.name) },
        proofRequired = order.proofRequired?.let { SimpleOptionDTO(it.name) },
        material = order.material?.let { MaterialDTO(it.name, it.colorName, it.colorValue) },
        custom = order.custom?.let { c -> CustomDTO(
            c.name,
            c.fields.map { f -> CustomFieldDTO(f.name, f.value) }
        ) },
        customOperatorOnly = order.customOperatorOnly?.let { c -> CustomDTO(
            c.name,
            c.fields.map { f -> CustomFieldDTO(f.name, f.value) }
        ) },
        // Page counts are summed over the job files that have not been deleted
        pages = order.jobFiles.filter { !it.deleted }.map { it.pageMetadata }.let { metadata ->
            PageMetadataDTO(
                metadata.sumOf { it.colorPages },
                metadata.sumOf { it.grayscalePages }
            )
        }
    )
}
