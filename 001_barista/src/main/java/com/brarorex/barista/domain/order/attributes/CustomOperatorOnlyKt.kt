/*
 * Same validation as the Custom factory, but the result is an operator-only custom attribute.
 */
package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.order.InvalidOrderException
import com.brarorex.barista.web.orders.requests.dto.CustomDTO

@Throws(InvalidOrderException::class)
fun CustomOperatorOnly(dto: CustomDTO?) = dto?.also {
    // Blank names throw InvalidOrderException.
    require(it.name.isNotBlank()) { throw InvalidOrderException("custom name is required") }
    // An empty field list is rejected the same way.
    require(it.fields.isNotEmpty()) { throw InvalidOrderException("at least one custom field is required") }
}?.let {
    // Field order from the DTO becomes order_index order.
    CustomOperatorOnly(
            name = it.name,
            fields = it.fields.map { field -> CustomField(field.name, field.value) }
    )
}
