/*
 * Compares an order against its product's current definition and returns one combined matching
 * status. A deleted product ends the check at once with a single non-match. Otherwise each order
 * field is checked against the matching product attribute by its own matcher. The per-field
 * results are then folded into one with the plus operator from ProductMatchingStatusKt.
 */
package com.brarorex.barista.domain.order.productmatching

import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.order.attributes.Binding
import com.brarorex.barista.domain.order.attributes.Color
import com.brarorex.barista.domain.order.attributes.Copies
import com.brarorex.barista.domain.order.attributes.CustomBase
import com.brarorex.barista.domain.order.attributes.FrontCover
import com.brarorex.barista.domain.order.attributes.Material
import com.brarorex.barista.domain.order.attributes.Packaging
import com.brarorex.barista.domain.order.attributes.PaperStock
import com.brarorex.barista.domain.order.attributes.PrintOnBothSides
import com.brarorex.barista.domain.order.attributes.SimpleOption
import com.brarorex.barista.domain.order.productmatching.ProductMatchingStatus.NonMatchReason
import com.brarorex.barista.domain.order.productmatching.ProductMatchingStatus.NonMatchReason.ATTRIBUTE_ADDED
import com.brarorex.barista.domain.order.productmatching.ProductMatchingStatus.NonMatchReason.ATTRIBUTE_MODIFIED
import com.brarorex.barista.domain.order.productmatching.ProductMatchingStatus.NonMatchReason.ATTRIBUTE_REMOVED
import com.brarorex.barista.domain.order.productmatching.ProductMatchingStatus.NonMatchReason.OPTION_NO_LONGER_EXISTS
import com.brarorex.barista.domain.order.productmatching.ProductMatchingStatus.NonMatchReason.PRODUCT_NO_LONGER_EXISTS
import com.brarorex.barista.domain.product.attributes.BackCoverDefinition
import com.brarorex.barista.domain.product.attributes.BindingDefinition
import com.brarorex.barista.domain.product.attributes.ColorDefinition
import com.brarorex.barista.domain.product.attributes.CopiesDefinition
import com.brarorex.barista.domain.product.attributes.CustomDefinition
import com.brarorex.barista.domain.product.attributes.DueDefinition
import com.brarorex.barista.domain.product.attributes.FrontCoverDefinition
import com.brarorex.barista.domain.product.attributes.MaterialDefinition
import com.brarorex.barista.domain.product.attributes.PackagingDefinition
import com.brarorex.barista.domain.product.attributes.PaperStockDefinition
import com.brarorex.barista.domain.product.attributes.PrintOnBothSidesDefinition
import com.brarorex.barista.domain.product.attributes.ProofRequiredDefinition
import com.brarorex.barista.domain.product.attributes.SimpleOptionsDefinition
import java.time.Instant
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

/*
 * Checks whether the attributes chosen on an order still fit a product's attribute definitions,
 * with one function per attribute kind, each returning a ProductMatchingStatus. Most matchers
 * follow the same ladder. If both sides are absent, the attribute matches. If only the definition
 * is present, the result is ATTRIBUTE_ADDED. If only the order value is present, the result is
 * ATTRIBUTE_REMOVED. If both are present, the chosen option must still appear among the
 * definition's options, or the result is OPTION_NO_LONGER_EXISTS (ATTRIBUTE_MODIFIED for custom
 * attributes). The functions share no state, can be called in any order, and a failing status
 * always carries exactly one reason.
 */

/**
 * Builds a status from the constructor's defaults; every matcher returns this as its positive
 * result.
 */
private fun matches(): ProductMatchingStatus {
    return ProductMatchingStatus()
}

// True when both collections have the same size and every element of the receiver matches some element of
// [elements]; a null [elements] only matches an empty receiver.
private inline fun <T, E> Collection<T>.matches(
    elements: Collection<E>?,
    predicate: (T, E) -> Boolean
): Boolean {
    // A definition element is not used up once it has been paired. For example, a receiver of [a,
    // a] against [x, y] passes when a matches x, even though y is never paired. Only the size
    // check ties the two counts together.
    return if (elements == null) isEmpty() else size == elements.size && all { t -> elements.firstOrNull { e -> predicate(t, e) } != null }
}

/**
 * Wraps a single reason in a failing status; each matcher stops at its first failing check, so
 * reasons never accumulate here.
 */
internal fun doesNotMatch(reason: NonMatchReason): ProductMatchingStatus {
    return ProductMatchingStatus(matches = false, nonMatchReasons = setOf(reason))
}

/**
 * Due, copies, colour and print-on-both-sides compare only presence; when both sides are present,
 * any value counts as a match.
 */
fun matchDue(attribute: Instant?, definition: DueDefinition?): ProductMatchingStatus {
    return when {
        attribute == null && definition != null -> doesNotMatch(ATTRIBUTE_ADDED)
        attribute != null && definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        else -> matches()
    }
}

/**
 * Presence-only check, same ladder as matchDue.
 */
fun matchCopies(attribute: Copies?, definition: CopiesDefinition?): ProductMatchingStatus {
    return when {
        attribute == null && definition != null -> doesNotMatch(ATTRIBUTE_ADDED)
        attribute != null && definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        else -> matches()
    }
}

/**
 * Presence-only check; the colour value itself is not compared with the definition.
 */
fun matchColor(attribute: Color?, definition: ColorDefinition?): ProductMatchingStatus {
    return when {
        attribute == null && definition != null -> doesNotMatch(ATTRIBUTE_ADDED)
        attribute != null && definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        else -> matches()
    }
}

/**
 * Presence-only check; the chosen side setting is not compared with the definition.
 */
fun matchPrintOnBothSides(
    attribute: PrintOnBothSides?,
    definition: PrintOnBothSidesDefinition?
): ProductMatchingStatus {
    return when {
        attribute == null && definition != null -> doesNotMatch(ATTRIBUTE_ADDED)
        attribute != null && definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        else -> matches()
    }
}

fun matchPaperStock(attribute: PaperStock?, definition: PaperStockDefinition?): ProductMatchingStatus {
    return when {
        attribute == null -> when (definition) {
            null -> matches()
            else -> doesNotMatch(ATTRIBUTE_ADDED)
        }
        definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        // All three of size, colour and type must equal a single option. For example, an order for
        // A4/white/bond fails against options A4/white/gloss and A3/white/bond, because no one
        // option matches all three.
        definition.options.any { it.size == attribute.size && it.color == attribute.color && it.type == attribute.type } -> matches()
        else -> doesNotMatch(OPTION_NO_LONGER_EXISTS)
    }
}

/**
 * Collating, cutting, hole punching, folding and laminating all delegate to the shared name-only
 * check in matchSimpleOption.
 */
fun matchCollating(attribute: SimpleOption?, definition: SimpleOptionsDefinition?): ProductMatchingStatus {
    return matchSimpleOption(attribute, definition)
}

fun matchFrontCover(attribute: FrontCover?, definition: FrontCoverDefinition?): ProductMatchingStatus {
    return when {
        attribute == null -> when (definition) {
            null -> matches()
            else -> doesNotMatch(ATTRIBUTE_ADDED)
        }
        definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        // The name must match and the cover text must agree with the option's printability.
        definition.options.any { definitionOption ->
            definitionOption.name == attribute.name && when {
                // A printable option needs non-blank text. A non-printable option needs
                // printOnCover to be exactly null, so an empty string fails against both kinds.
                definitionOption.isPrintable -> attribute.printOnCover
                    .isNullOrBlank()
                    .not()
                else -> attribute.printOnCover == null
            }
        } -> matches()
        else -> doesNotMatch(OPTION_NO_LONGER_EXISTS)
    }
}

fun matchBackCover(attribute: SimpleOption?, definition: BackCoverDefinition?): ProductMatchingStatus {
    return when {
        attribute == null -> when (definition) {
            null -> matches()
            else -> doesNotMatch(ATTRIBUTE_ADDED)
        }
        definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        // Back covers are matched on name alone.
        definition.options.any { it.name == attribute.name } -> matches()
        else -> doesNotMatch(OPTION_NO_LONGER_EXISTS)
    }
}

fun matchBinding(attribute: Binding?, definition: BindingDefinition?): ProductMatchingStatus {
    return when {
        attribute == null -> when (definition) {
            null -> matches()
            else -> doesNotMatch(ATTRIBUTE_ADDED)
        }
        definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        else -> {
            // Only the first option with the order's binding name is checked. Its sub-attributes
            // must then pair up in equal number, with each order value among the option names of a
            // same-named definition attribute. For example, an order [colour=Black] against
            // [colour: Black, White] matches. If the definition also gains a size attribute, the
            // counts 1 and 2 differ and the result is OPTION_NO_LONGER_EXISTS.
            definition.options.firstOrNull { it.name == attribute.name }
                ?.let { selectedBinding ->
                    attribute.attributes
                        .matches(selectedBinding.attributes) { bindingAttributeExist, definitionAttribute ->
                            bindingAttributeExist.name == definitionAttribute.name &&
                                definitionAttribute.options.map { it.name }.contains(bindingAttributeExist.value)
                        }
                        .let { isMatching ->
                            when (isMatching) {
                                // No binding option with the order's name also ends in
                                // OPTION_NO_LONGER_EXISTS, through the elvis branch.
                                true -> matches()
                                false -> doesNotMatch(OPTION_NO_LONGER_EXISTS)
                            }
                        }
                } ?: doesNotMatch(OPTION_NO_LONGER_EXISTS)
        }
    }
}

fun matchCutting(attribute: SimpleOption?, definition: SimpleOptionsDefinition?): ProductMatchingStatus {
    return matchSimpleOption(attribute, definition)
}

fun matchHolePunching(attribute: SimpleOption?, definition: SimpleOptionsDefinition?): ProductMatchingStatus {
    return matchSimpleOption(attribute, definition)
}

fun matchFolding(attribute: SimpleOption?, definition: SimpleOptionsDefinition?): ProductMatchingStatus {
    return matchSimpleOption(attribute, definition)
}

fun matchPackaging(attribute: Packaging?, definition: PackagingDefinition?): ProductMatchingStatus {
    return when {
        attribute == null -> when (definition) {
            null -> matches()
            else -> doesNotMatch(ATTRIBUTE_ADDED)
        }
        definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        // Because && binds tighter than ||, this reads as: the name matches, and itemsPerSet is
        // present exactly when the option shows items per set.
        definition.options.any { option ->
            option.name == attribute.name &&
                (option.isShowItemsPerSet && attribute.itemsPerSet != null ||
                    !option.isShowItemsPerSet && attribute.itemsPerSet == null)
        } -> matches()
        else -> doesNotMatch(OPTION_NO_LONGER_EXISTS)
    }
}

fun matchLaminating(attribute: SimpleOption?, definition: SimpleOptionsDefinition?): ProductMatchingStatus {
    return matchSimpleOption(attribute, definition)
}

/**
 * Shared ladder for attributes that are identified only by option name.
 */
fun matchSimpleOption(
    attribute: SimpleOption?,
    definition: SimpleOptionsDefinition?
): ProductMatchingStatus {
    return when {
        attribute == null -> when (definition) {
            null -> matches()
            else -> doesNotMatch(ATTRIBUTE_ADDED)
        }
        definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        definition.options.any { it.name == attribute.name } -> matches()
        else -> doesNotMatch(OPTION_NO_LONGER_EXISTS)
    }
}

/**
 * Same name-only check as matchSimpleOption, applied to the proof-required definition type.
 */
fun matchProofRequired(
    attribute: SimpleOption?,
    definition: ProofRequiredDefinition?
): ProductMatchingStatus {
    return when {
        attribute == null -> when (definition) {
            null -> matches()
            else -> doesNotMatch(ATTRIBUTE_ADDED)
        }
        definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        definition.options.any { it.name == attribute.name } -> matches()
        else -> doesNotMatch(OPTION_NO_LONGER_EXISTS)
    }
}

fun matchMaterial(attribute: Material?, definition: MaterialDefinition?): ProductMatchingStatus {
    return when {
        attribute == null -> when (definition) {
            null -> matches()
            else -> doesNotMatch(ATTRIBUTE_ADDED)
        }
        definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        // The name, colour name and colour value must all match one option. An option without a
        // colour yields null for both colour fields, so it matches only an order whose colourName
        // and colourValue are both null.
        definition.options.any { definitionOption ->
            definitionOption.name == attribute.name &&
                definitionOption.color?.name == attribute.colorName &&
                definitionOption.color?.value == attribute.colorValue
        } -> matches()
        else -> doesNotMatch(OPTION_NO_LONGER_EXISTS)
    }
}

fun matchCustom(attribute: CustomBase?, definition: CustomDefinition?): ProductMatchingStatus {
    return when {
        attribute == null -> when (definition) {
            null -> matches()
            else -> doesNotMatch(ATTRIBUTE_ADDED)
        }
        definition == null -> doesNotMatch(ATTRIBUTE_REMOVED)
        // A renamed custom attribute, or one whose field count changed, counts as modified rather
        // than as a missing option.
        attribute.name != definition.name -> doesNotMatch(ATTRIBUTE_MODIFIED)
        attribute.fields.size != definition.fields.size -> doesNotMatch(ATTRIBUTE_MODIFIED)
        attribute.name == definition.name &&
            attribute.fields.matches(definition.fields) { fieldExists, fieldDefinition ->
                val selectedOptionExists = fieldDefinition
                    .options
                    ?.map { it.name }
                    ?.contains(fieldExists.value)
                    ?: true
                // Field names must also line up, so a definition field renamed from "Notes" to
                // "Comment" gives ATTRIBUTE_MODIFIED even when the value would be accepted.
                fieldExists.name == fieldDefinition.name && selectedOptionExists
            } -> matches()
        else -> doesNotMatch(ATTRIBUTE_MODIFIED)
    }
}
