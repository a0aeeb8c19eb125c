/*
 * Builds a PrintOnBothSides from the DTO's enabled value, returning null when no DTO is given.
 */
@file:JvmName("PrintOnBothSidesKt")

package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.web.orders.requests.dto.PrintOnBothSidesDTO

fun PrintOnBothSides(dto: PrintOnBothSidesDTO?): PrintOnBothSides? {
    return when {
        dto == null -> null
        else -> PrintOnBothSides(dto.enabled)
    }
}
