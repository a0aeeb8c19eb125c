/*
 * Builds a BindingCostInput by looking up the requested binding and its sub-attribute values in
 * the binding definition. The binding's cost is copied from the matching definition option.
 */
@file:JvmName("BindingCostInputKt")

package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.product.attributes.BindingDefinition
import com.brarorex.barista.web.orders.requests.dto.BindingDTO

fun BindingCostInput(
    definition: BindingDefinition,
    dto: BindingDTO
): BindingCostInput {
    // The match is by exact name. If no option matches, the cost lookup below throws, so the DTO
    // name must exist in the definition.
    val bindingOption = definition.options.find { it.name == dto.name }

    // A null or empty subAttributes list gives null attributes. Each sub-attribute must match both
    // an attribute name and one of that attribute's option values, or `!!` throws.
    return BindingCostInput(
        dto.name,
        dto.subAttributes
            ?.takeIf { it.isNotEmpty() }
            ?.map { attr ->
                BindingAttributeCostInput(
                    attr.name,
                    // option of the selected binding that matches the requested attribute value
                    bindingOption
                        ?.attributes
                        ?.find { it.name == attr.name }
                        ?.options
                        ?.find { it.name == attr.value }!!
                )
            },
        bindingOption!!.cost
    )
}
