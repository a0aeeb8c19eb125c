/*
 * Holds a product's simple options; the Jackson creator `of` rejects a list that is empty, repeats
 * a name ignoring case, or mixes options with and without images.
 */
package com.brarorex.barista.domain.product.attributes

import com.fasterxml.jackson.annotation.JsonCreator
import com.brarorex.barista.domain.product.parser.InvalidProductDefinitionException
import kotlin.jvm.JvmStatic

data class SimpleOptionsDefinition(
    val options: List<SimpleOption>,
) {

    companion object {

        @JvmStatic
        @JsonCreator
        fun of(options: List<SimpleOption>): SimpleOptionsDefinition {
            // Each require's message lambda throws itself, so a failure surfaces as
            // InvalidProductDefinitionException rather than IllegalArgumentException.
            require(options.isNotEmpty()) { throw InvalidProductDefinitionException("At least one option is required.") }
            // Names "Milk" and "milk" collapse into one entry, so the sizes differ and the list is
            // refused.
            require(options.distinctBy { it.name.lowercase() }.size == options.size) {
                throw InvalidProductDefinitionException("Option names must be unique (case insensitive).")
            }

            val optionsWithImages = options.filter { it.image != null }.size
            require(optionsWithImages == 0 || optionsWithImages == options.size) {
                throw InvalidProductDefinitionException("Either all or no options must have images.")
            }

            return SimpleOptionsDefinition(options)
        }
    }
}
