/*
 * Describes one selectable option with an optional description, image and cost, built through a
 * Jackson factory that validates the name and normalises the image.
 */
package com.brarorex.barista.domain.product.attributes

import com.fasterxml.jackson.annotation.JsonCreator
import java.math.BigDecimal
import kotlin.jvm.JvmStatic

data class SimpleOption(
    val name: String,
    val description: String? = null,
    val image: String? = null,
    val cost: BigDecimal = BigDecimal.ZERO
) {
    companion object {
        @JsonCreator
        @JvmStatic
        fun of(
            name: String,
            description: String? = null,
            image: String? = null,
            cost: BigDecimal = BigDecimal.ZERO
        ): SimpleOption {
            AttributeValidator.validateText("Option name", name)

            return SimpleOption(
                name,
                description,
                image?.trimEnd()?.ifEmpty { null },
                cost
            )
        }
    }
}
