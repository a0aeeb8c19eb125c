/*
 * Pairs a custom field's submitted value with its matched option, if any.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.product.attributes.SimpleOption

data class CustomFieldCostInput(val name: String, val value: String?, val option: SimpleOption?)
