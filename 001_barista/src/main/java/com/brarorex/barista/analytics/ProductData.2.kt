/*
 * Builds one flat analytics record per product: organization and room identity become CRC32
 * hashes, and each optional product attribute becomes an enabled flag plus an option count.
 * Binding is the only nested attribute, so two private helpers flatten it into lists of counts,
 * which productData sums and bounds.
 */
package com.brarorex.barista.analytics

import com.google.common.hash.Hashing
import com.brarorex.barista.domain.product.Product
import com.brarorex.barista.domain.room.Room
import java.nio.charset.StandardCharsets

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
    roomHash = Hashing.crc32().hashString("$organizationId|${room.id}", StandardCharsets.UTF_8).toString(),
    isRoomProduction = room.type != Room.Type.SANDBOX,
    // Product
    productHash = Hashing.crc32().hashString("$organizationId|${product.name}", StandardCharsets.UTF_8).toString(),
    isDueAttributeEnabled = productAttributes?.due != null,
    isCopiesAttributeEnabled = productAttributes?.copies != null,
    isColorAttributeEnabled = productAttributes?.color != null,
    isPrintOnBothSidesAttributeEnabled = productAttributes?.printOnBothSides != null,
    isMaterialAttributeEnabled = productAttributes?.material != null,
    materialOptionsCount = productAttributes?.material?.options?.size ?: 0,
    isPaperStockAttributeEnabled = productAttributes?.paperStock != null,
    paperStockOptionsCount = productAttributes?.paperStock?.options?.size ?: 0,
    isProofRequiredAttributeEnabled = productAttributes?.proofRequired != null,
    proofRequiredOptionsCount = productAttributes?.proofRequired?.options?.size ?: 0,
    isBindingAttributeEnabled = productAttributes?.binding != null,
    bindingOptionsCount = productAttributes?.binding?.options?.size ?: 0,
    sumOfBindingSubAttributesCount = bindingSubAttributesCount.sum(),
    minBindingSubAttributesCount = bindingSubAttributesCount.minOrNull() ?: 0,
    maxBindingSubAttributesCount = bindingSubAttributesCount.maxOrNull() ?: 0,
    sumOfBindingSubAttributesOptionsCount = bindingSubAttributesOptionsCount.sum(),
    minBindingSubAttributesOptionsCount = bindingSubAttributesOptionsCount.minOrNull() ?: 0,
    maxBindingSubAttributesOptionsCount = bindingSubAttributesOptionsCount.maxOrNull() ?: 0,
    isFrontCoverAttributeEnabled = productAttributes?.frontCover != null,
    frontCoverOptionsCount = productAttributes?.frontCover?.options?.size ?: 0,
    isBackCoverAttributeEnabled = productAttributes?.backCover != null,
    backCoverOptionsCount = productAttributes?.backCover?.options?.size ?: 0,
    isOnlinePrintingEnabled = product.definition.orderAttachments!!.physicalCopyEnabled,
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
