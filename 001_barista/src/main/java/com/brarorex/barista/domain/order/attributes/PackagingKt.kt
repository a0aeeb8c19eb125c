/*
 * Copies a packaging DTO into a Packaging without any validation, mapping a null DTO to null.
 */
@file:JvmName("PackagingKt")

package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.web.orders.requests.dto.PackagingDTO

fun Packaging(dto: PackagingDTO?): Packaging? {
    return when {
        dto == null -> null
        else -> Packaging(name = dto.name, itemsPerSet = dto.itemsPerSet)
    }
}
