/*
 * Builds a visible-to-all Custom from an optional DTO, returning null for null input.
 */
package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.order.InvalidOrderException
import com.brarorex.barista.web.orders.requests.dto.CustomDTO

@Throws(InvalidOrderException::class)
fun Custom(dto: CustomDTO?) = dto?.also {
    // Blank names throw InvalidOrderException from the message lambda.
    require(it.name.isNotBlank()) { throw InvalidOrderException("custom name is required") }
    // At least one field is required, though the fields themselves are not checked here.
    require(it.fields.isNotEmpty()) { throw InvalidOrderException("at least one custom field is required") }
}?.let {
    // Each DTO field maps to a CustomField in order.
    Custom(
            name = it.name,
            fields = it.fields.map { field -> CustomField(field.name, field.value) }
    )
}
