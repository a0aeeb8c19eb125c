/*
 * Builds a CustomCostInput from a request DTO by matching each submitted field against the
 * product's custom definition, keeping every DTO field in its original order.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.product.attributes.CustomDefinition
import com.brarorex.barista.web.orders.requests.dto.CustomDTO

fun CustomCostInput(definition: CustomDefinition, dto: CustomDTO): CustomCostInput {
    val fields = dto.fields.map { field ->
        val fieldDef = definition.fields.find { fieldDef -> fieldDef.name == field.name }
        // The option stays null when the field name or the value is not defined, and no error is
        // raised.
        val option = fieldDef?.options?.find { option -> option.name == field.value }
        CustomFieldCostInput(name = field.name, value = field.value, option = option)
    }
    return CustomCostInput(name = dto.name, fields = fields)
}
