/*
 * Turns a simple option DTO into a SimpleOption, returning null for a missing DTO.
 */
@file:JvmName("SimpleOptionKt")

package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.order.InvalidOrderException
import com.brarorex.barista.web.orders.requests.dto.SimpleOptionDTO

fun SimpleOption(dto: SimpleOptionDTO?): SimpleOption? {
    return when {
        dto == null -> null
        // isBlank also rejects names made only of whitespace, such as three spaces.
        dto.name.isBlank() -> throw InvalidOrderException("Option name must not be blank.")
        else -> SimpleOption(dto.name)
    }
}
