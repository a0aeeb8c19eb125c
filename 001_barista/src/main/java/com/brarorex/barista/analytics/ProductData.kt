/*
 * Holds one immutable, flat snapshot of a product: a Boolean per attribute, option counts beside
 * most of them, and binding sub-attributes summarised as total, minimum and maximum. As a data
 * class it gets value equality, copy and toString from these properties.
 */
package com.brarorex.barista.analytics

import com.google.common.hash.Hashing
import com.brarorex.barista.domain.product.Product
import com.brarorex.barista.domain.room.Room
import java.nio.charset.StandardCharsets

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

/*
 * Builds one flat analytics record per product: organization and room identity become CRC32
 * hashes, and each optional product attribute becomes an enabled flag plus an option count.
 * Binding is the only nested attribute, so two private helpers flatten it into lists of counts,
 * which productData sums and bounds.
 */

/**
 * A missing attribute or option list counts as disabled and zero rather than failing; a material
 * attribute with three options gives true and 3, and no material gives false and 0.
 */
fun productData(organizationId: String, room: Room, product: Product): ProductData {
  val productAttributes = product.definition.attributes
  // Both lists are empty without a binding attribute, so the sum is 0 and the min and max fall
  // back to 0.
  val bindingSubAttributesCount = product.bindingSubAttributesCount()
  val bindingSubAttributesOptionsCount = product.bindingSubAttributesOptionsCount()
  // The organization id prefixes both hashed strings, so the same room id or product name in two
  // organizations gives different hashes.
  return ProductData(
    // Organization and room
    organizationId,
    roomId = Hashing.crc32().hashString("$organizationId|${room.id}", StandardCharsets.UTF_8).toString(),
    roomPublished = room.type != Room.Type.SANDBOX,
    // Product
    productId = Hashing.crc32().hashString("$organizationId|${product.name}", StandardCharsets.UTF_8).toString(),
    due = productAttributes?.due != null,
    copies = productAttributes?.copies != null,
    color = productAttributes?.color != null,
    printOnBothSides = productAttributes?.printOnBothSides != null,
    material = productAttributes?.material != null,
    materialOptionsCount = productAttributes?.material?.options?.size ?: 0,
    paperStock = productAttributes?.paperStock != null,
    paperStockOptionsCount = productAttributes?.paperStock?.options?.size ?: 0,
    proofRequired = productAttributes?.proofRequired != null,
    proofRequiredOptionsCount = productAttributes?.proofRequired?.options?.size ?: 0,
    binding = productAttributes?.binding != null,
    bindingOptionsCount = productAttributes?.binding?.options?.size ?: 0,
    bindingSubAttributesCountTotal = bindingSubAttributesCount.sum(),
    bindingSubAttributesCountMin = bindingSubAttributesCount.minOrNull() ?: 0,
    bindingSubAttributesCountMax = bindingSubAttributesCount.maxOrNull() ?: 0,
    bindingSubAttributesOptionsCountTotal = bindingSubAttributesOptionsCount.sum(),
    bindingSubAttributesOptionsCountMin = bindingSubAttributesOptionsCount.minOrNull() ?: 0,
    bindingSubAttributesOptionsCountMax = bindingSubAttributesOptionsCount.maxOrNull() ?: 0,
    frontCover = productAttributes?.frontCover != null,
    frontCoverOptionsCount = productAttributes?.frontCover?.options?.size ?: 0,
    backCover = productAttributes?.backCover != null,
    backCoverOptionsCount = productAttributes?.backCover?.options?.size ?: 0,
    allowPhysicalDocument = product.definition.orderAttachments!!.physicalCopyEnabled,
  )
}

/**
 * Gives one entry per binding option: its sub-attribute count, with a null option or list counted
 * as 0, so options with 2 and no sub-attributes give [2, 0].
 */
private fun Product.bindingSubAttributesCount(): List<Int> {
  val bindingAttribute = definition.attributes?.binding ?: return listOf()
  return bindingAttribute.options.map { it?.attributes?.size ?: 0 }
}

private fun Product.bindingSubAttributesOptionsCount(): List<Int> {
  val bindingAttribute = definition.attributes?.binding ?: return listOf()
  // Sub-attributes of all options are pooled, giving one entry per sub-attribute: options holding
  // sub-attributes with 2 and 3 options, then 1, give [2, 3, 1].
  return bindingAttribute.options
    .flatMap { it?.attributes ?: listOf() }
    .map { it?.options?.size ?: 0 }
}
