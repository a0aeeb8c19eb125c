/*
 * Pairs a binding attribute name with the option chosen for it.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.product.attributes.BindingAttributeOption

data class BindingAttributeCostInput(val name: String, val option: BindingAttributeOption)
