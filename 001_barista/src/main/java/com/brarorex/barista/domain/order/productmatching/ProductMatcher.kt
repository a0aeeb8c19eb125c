/*
 * Compares an order against its product's current definition and returns one combined matching
 * status. A deleted product ends the check at once with a single non-match. Otherwise each order
 * field is checked against the matching product attribute by its own matcher. The per-field
 * results are then folded into one with the plus operator from ProductMatchingStatusKt.
 */
package com.brarorex.barista.domain.order.productmatching

import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.order.productmatching.ProductMatchingStatus.NonMatchReason.PRODUCT_NO_LONGER_EXISTS
import org.springframework.stereotype.Service

@Service
class ProductMatcher {

    operator fun invoke(order: Order): ProductMatchingStatus {
        val product = order.product
        return when {
            // Returning here means none of the attribute matchers run for a deleted product.
            product.deleted -> doesNotMatch(PRODUCT_NO_LONGER_EXISTS)
            else -> {
                // attributes may be null, in which case every matcher receives null as the product
                // side.
                val attributes = product.definition.attributes
                // Results are collected in a set, so equal statuses collapse before the fold. The
                // set always holds at least one element, so reduce never sees an empty collection.
                setOf(
                    matchDue(order.due, attributes?.due),
                    matchCopies(order.copies, attributes?.copies),
                    matchColor(order.color, attributes?.color),
                    matchPrintOnBothSides(order.printOnBothSides, attributes?.printOnBothSides),
                    matchPaperStock(order.paperStock, attributes?.paperStock),
                    matchCollating(order.collating, attributes?.collating),
                    matchFrontCover(order.frontCover, attributes?.frontCover),
                    matchBackCover(order.backCover, attributes?.backCover),
                    matchBinding(order.binding, attributes?.binding),
                    matchCutting(order.cutting, attributes?.cutting),
                    matchHolePunching(order.holePunching, attributes?.holePunching),
                    matchFolding(order.folding, attributes?.folding),
                    matchPackaging(order.packaging, attributes?.packaging),
                    matchLaminating(order.laminating, attributes?.laminating),
                    matchProofRequired(order.proofRequired, attributes?.proofRequired),
                    matchMaterial(order.material, attributes?.material),
                    matchCustom(order.custom, attributes?.custom)
                ).reduce { acc, matchingResult ->
                    acc + matchingResult
                }
            }
        }
    }

}
