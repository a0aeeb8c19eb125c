/*
 * Holds one immutable, flat snapshot of a product: a Boolean per attribute, option counts beside
 * most of them, and binding sub-attributes summarised as total, minimum and maximum. As a data
 * class it gets value equality, copy and toString from these properties.
 */
package com.brarorex.barista.analytics

/**
 * No field has a default, so every value must be passed; the class enforces no link between a flag
 * and its count, or among min, max and total.
 */
data class ProductData(
    val organizationId: String,
    val roomId: String,
    val roomPublished: Boolean,
    val productId: String,
    val due: Boolean,
    val copies: Boolean,
    val color: Boolean,
    val printOnBothSides: Boolean,
    val material: Boolean,
    val materialOptionsCount: Int,
    val paperStock: Boolean,
    val paperStockOptionsCount: Int,
    val proofRequired: Boolean,
    val proofRequiredOptionsCount: Int,
    val binding: Boolean,
    val bindingOptionsCount: Int,
    val bindingSubAttributesCountTotal: Int,
    val bindingSubAttributesCountMin: Int,
    val bindingSubAttributesCountMax: Int,
    val bindingSubAttributesOptionsCountTotal: Int,
    val bindingSubAttributesOptionsCountMin: Int,
    val bindingSubAttributesOptionsCountMax: Int,
    val frontCover: Boolean,
    val frontCoverOptionsCount: Int,
    val backCover: Boolean,
    val backCoverOptionsCount: Int,
    val allowPhysicalDocument: Boolean,
)
