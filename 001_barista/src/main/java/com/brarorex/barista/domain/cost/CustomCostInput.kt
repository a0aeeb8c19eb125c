/*
 * Holds a custom attribute's name with its per-field inputs for cost estimation.
 */
package com.brarorex.barista.domain.cost

data class CustomCostInput(val name: String, val fields: List<CustomFieldCostInput>)
