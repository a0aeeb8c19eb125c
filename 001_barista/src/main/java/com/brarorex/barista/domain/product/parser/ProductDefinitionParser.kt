/*
 * Reads a product definition from a JSON string with Jackson and reports any read failure as
 * InvalidDefinition.
 */
package com.brarorex.barista.domain.product.parser

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectReader
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.brarorex.barista.domain.product.Product
import java.io.IOException

class ProductDefinitionParser {
    /**
     * Enum values match regardless of case, and unknown fields are ignored, so extra keys in a
     * definition never fail parsing.
     */
    private val reader: ObjectReader =
        jacksonObjectMapper()
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readerFor(Product.ProductDefinition::class.java)

    operator fun invoke(definition: String): Product.ProductDefinition {
        return try {
            reader.readValue(definition)
        } catch (e: IOException) {
            // A wrapped cause's message is preferred, so text thrown from a creator reaches the
            // caller instead of Jackson's wrapper text.
            throw InvalidDefinition(e.cause?.message ?: e.message)
        }
    }

    class InvalidDefinition(message: String?) : RuntimeException(message)
}
