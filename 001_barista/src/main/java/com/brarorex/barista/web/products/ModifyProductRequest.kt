/*
 * Body for editing a product; isNotValid flags a blank name, or optional texts that fail the
 * isNotNullAndBlank check.
 */
package com.brarorex.barista.web.products

import com.brarorex.barista.utils.isNotNullAndBlank

data class ModifyProductRequest(
    val name: String,
    val description: String?,
    val definition: String? = null,
) {
    fun isNotValid(): Boolean = name.isBlank() ||
            definition.isNotNullAndBlank() ||
            description.isNotNullAndBlank()
}
