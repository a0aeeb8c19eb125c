/*
 * Carries the fields of a product submission; isNotValid rejects a blank name or an optional text
 * that trips isNotNullAndBlank.
 */
package com.brarorex.barista.web.products

import com.brarorex.barista.utils.isNotNullAndBlank

data class SubmitProductRequest(val name: String,
                                val description: String? = null,
                                val definition: String? = null) {
    fun isNotValid(): Boolean =
            name.isBlank() ||
                    definition.isNotNullAndBlank() ||
                    description.isNotNullAndBlank()
}
