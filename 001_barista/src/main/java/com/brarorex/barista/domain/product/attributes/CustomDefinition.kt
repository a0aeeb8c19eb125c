/*
 * Builds validated custom definitions from JSON through Jackson factory methods. These check
 * names, reject empty field or option lists and case-insensitive duplicate names, and require
 * images on all options or none, throwing InvalidProductDefinitionException at the first failure.
 * The constructors themselves do no checks, so only these factories enforce the rules.
 */
package com.brarorex.barista.domain.product.attributes

import com.fasterxml.jackson.annotation.JsonCreator
import com.brarorex.barista.domain.product.parser.InvalidProductDefinitionException
import kotlin.jvm.JvmStatic

data class CustomDefinition(
    val name: String,
    val fields: List<FieldDefinition>
) {
    companion object {
        @JsonCreator
        @JvmStatic
        fun of(name: String, fields: List<FieldDefinition>): CustomDefinition {
            AttributeValidator.validateText("name", name)
            if (fields.isEmpty()) {
                throw InvalidProductDefinitionException("At least one custom field is required.")
            } else {
                // Names are compared lowercased, so fields "Size" and "size" count as one and the
                // whole definition is rejected.
                val distinctFields = fields.distinctBy { it.name.lowercase() }
                if (distinctFields.size < fields.size) {
                    throw InvalidProductDefinitionException("Custom field names must be unique (case insensitive).")
                }
            }
            return CustomDefinition(name, fields)
        }
    }

    data class FieldDefinition(
        val name: String,
        val required: Boolean? = false,
        val options: List<SimpleOption>? = null
    ) {

        companion object {
            @JsonCreator
            @JvmStatic
            fun of(
                name: String,
                required: Boolean? = false,
                options: List<SimpleOption>? = null
            ): FieldDefinition {
                AttributeValidator.validateText("name", name)
                if (options != null) {
                    // An options list that is present but empty is rejected, while null means a
                    // field with no options at all.
                    if (options.isEmpty()) {
                        throw InvalidProductDefinitionException("At least one option is required.")
                    } else {
                        val distinctOptions = options.distinctBy { it.name.lowercase() }
                        if (distinctOptions.size < options.size) {
                            throw InvalidProductDefinitionException("Option names must be unique (case insensitive).")
                        }
                    }
                    val withImages = options.count { it.image != null }
                    // Image counts from 1 to size-1 are mixed: with three options and two images
                    // the count is 2, which lies in 1 until 3, so this throws; counts of 0 or 3
                    // pass.
                    if (withImages in 1 until options.size) {
                        throw InvalidProductDefinitionException("Either all or no options must have images.")
                    }
                }
                // A field with options carries no required flag
                return FieldDefinition(name, if (options == null) required else null, options)
            }
        }
    }

}
