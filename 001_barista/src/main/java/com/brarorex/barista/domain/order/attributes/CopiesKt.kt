/*
 * Converts an optional copies DTO into Copies after range-checking its quantity.
 */
package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.order.InvalidOrderException
import com.brarorex.barista.web.orders.requests.dto.CopiesDTO

@Throws(InvalidOrderException::class)
fun Copies(dto: CopiesDTO?) = dto?.also {
    // The bounds are inclusive: 0 is rejected, while 1 and 9999999 pass; failure throws
    // InvalidOrderException.
    require(it.quantity in 1L..9999999L) {
        throw InvalidOrderException("Copies quantity has to be between 1 and 9,999,999.")
    }
}?.let { Copies(it.quantity) }
