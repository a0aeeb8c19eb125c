/*
 * Turns a cost-estimate request and its product into a flat set of resolved selections for
 * pricing. The secondary constructor copies the passthrough values (copies, color, sides, due,
 * pages) unchanged. For each finishing option it looks up the matching entry in the product's
 * attribute definitions. A selection that the product does not define becomes null without any
 * error. So a caller cannot tell "not chosen" apart from "not offered". The created timestamp is
 * forced with !!, so a request without it throws a NullPointerException before any lookup is used.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.deliveryoption.DeliveryOption
import com.brarorex.barista.domain.product.Product
import com.brarorex.barista.domain.product.attributes.BackCoverOption
import com.brarorex.barista.domain.product.attributes.MaterialOption
import com.brarorex.barista.domain.product.attributes.PaperStockOption
import com.brarorex.barista.domain.product.attributes.ProofRequiredOption
import com.brarorex.barista.domain.product.attributes.SimpleOption
import com.brarorex.barista.web.cost.EstimateCostRequest
import com.brarorex.barista.web.orders.requests.dto.CopiesDTO
import com.brarorex.barista.web.orders.requests.dto.ColorDTO
import com.brarorex.barista.web.orders.requests.dto.PageMetadataDTO
import com.brarorex.barista.web.orders.requests.dto.PrintOnBothSidesDTO
import java.time.Instant

/**
 * Only productName and created are required. Paper stock resolves only when size, type and color
 * all equal the selection. Other plain options resolve by name alone. Front cover and packaging
 * become cost-input wrappers that mix product data with request-only fields.
 */
data class CostEstimationInput(
    val productName: String,
    val deliveryOption: DeliveryOption? = null,
    val created: Instant,
    val due: Instant? = null,
    val copies: CopiesDTO? = null,
    val color: ColorDTO? = null,
    val printOnBothSides: PrintOnBothSidesDTO? = null,
    val paperStock: PaperStockOption? = null,
    val collating: SimpleOption? = null,
    val frontCover: FrontCoverCostInput? = null,
    val backCover: BackCoverOption? = null,
    val binding: BindingCostInput? = null,
    val cutting: SimpleOption? = null,
    val holePunching: SimpleOption? = null,
    val folding: SimpleOption? = null,
    val packaging: PackagingCostInput? = null,
    val laminating: SimpleOption? = null,
    val proofRequired: ProofRequiredOption? = null,
    val material: MaterialOption? = null,
    val custom: CustomCostInput? = null,
    val customOperatorOnly: CustomCostInput? = null,
    val pages: PageMetadataDTO? = null
) {

    /**
     * Resolves the options selected in the request against the product's attribute definitions.
     */
    constructor(request: EstimateCostRequest, product: Product, deliveryOption: DeliveryOption) : this(
        productName = product.name,
        deliveryOption = deliveryOption,
        created = request.created!!,
        due = request.due,
        copies = request.copies,
        color = request.color,
        printOnBothSides = request.printOnBothSides,
        paperStock = request.paperStock?.let { selectedPaperStock ->
            product.definition.attributes?.paperStock?.options
                ?.find { it.size == selectedPaperStock.size && it.type == selectedPaperStock.type && it.color == selectedPaperStock.color }
        },
        collating = request.collating?.let { selectedCollating ->
            product.definition.attributes?.collating?.options
                ?.find { it.name == selectedCollating.name }
        },
        frontCover = request.frontCover?.let { selectedFrontCover ->
            product.definition.attributes?.frontCover?.options
                ?.find { it.name == selectedFrontCover.name }
                ?.let { option ->
                    FrontCoverCostInput(
                        name = option.name,
                        description = option.description,
                        printOnCover = selectedFrontCover.printOnCover,
                        cost = option.cost
                    )
                }
        },
        backCover = request.backCover?.let { selectedBackCover ->
            product.definition.attributes?.backCover?.options
                ?.find { it.name == selectedBackCover.name }
        },
        binding = request.binding?.let { selectedBinding ->
            product.definition.attributes?.binding?.let {
                // The whole binding definition and the raw selection go to BindingCostInput, not a
                // single matched option. No lookup happens here, and a result is produced whenever
                // the product defines binding at all.
                BindingCostInput(it, selectedBinding)
            }
        },
        cutting = request.cutting?.let { selectedCutting ->
            product.definition.attributes?.cutting?.options?.find {
                // find returns the first option whose name matches. If the definition has two
                // options with the same name, the later one is never chosen, and no match yields
                // null.
                it.name == selectedCutting.name
            }
        },
        holePunching = request.holePunching?.let { selectedHolePunching ->
            product.definition.attributes?.holePunching?.options?.find {
                // Hole punching uses the same first-match-by-name rule, so a misspelled or unknown
                // name gives null rather than a failure.
                it.name == selectedHolePunching.name
            }
        },
        folding = request.folding?.let { selectedFolding ->
            product.definition.attributes?.folding?.options?.find {
                // Folding follows the same name lookup. The matched definition option itself is
                // stored, so its cost comes from the product, not the request.
                it.name == selectedFolding.name
            }
        },
        packaging = request.packaging?.let { selectedPackaging ->
            product.definition.attributes?.packaging?.options?.find {
                // The cost, name and description come from the matched product option, while
                // itemsPerSet comes only from the request. If no option matches, no
                // PackagingCostInput is built at all.
                it.name == selectedPackaging.name
            }?.let { option ->
                PackagingCostInput(option.name, option.description, selectedPackaging.itemsPerSet, option.cost)
            }
        },
        laminating = request.laminating?.let { selectedLaminating ->
            product.definition.attributes?.laminating?.options?.find {
                // Laminating resolves by name only, with the same null-on-miss behavior.
                it.name == selectedLaminating.name
            }
        },
        proofRequired = request.proofRequired?.let { selectedProofRequired ->
            product.definition.attributes?.proofRequired?.options?.find {
                // Proof-required resolves by name only, again taking the first matching option.
                it.name == selectedProofRequired.name
            }
        },
        material = request.material?.let { selectedMaterial ->
            val materials = product.definition.attributes?.material?.options
            // A null colorName means any color will do, so the lookup falls back to name alone.
            if (selectedMaterial.colorName == null) {
                // With options "Vinyl" in red then blue and a selection of "Vinyl" with no color,
                // the red option is chosen because it comes first.
                materials?.find { it.name == selectedMaterial.name }
            } else {
                // When a color is given, both the name and the option's color name must match. A
                // known material in an unlisted color therefore resolves to null.
                materials?.find { it.name == selectedMaterial.name && it.color.name == selectedMaterial.colorName }
            }
        },
        custom = request.custom?.let { selectedCustom ->
            product.definition.attributes?.custom?.let {
                // As with binding, the whole custom definition and the selection are passed
                // through. A result exists whenever the product defines a custom attribute.
                CustomCostInput(it, selectedCustom)
            }
        },
        customOperatorOnly = request.customOperatorOnly?.let { selectedCustomOperatorOnly ->
            product.definition.attributes?.customOperatorOnly?.let {
                // The operator-only custom input is resolved the same way, from its own separate
                // attribute definition.
                CustomCostInput(it, selectedCustomOperatorOnly)
            }
        },
        pages = request.pages
    )
}
