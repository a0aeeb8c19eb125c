/*
 * Builds a Material from a request DTO, returning null when none is given and throwing
 * InvalidOrderException when the name is blank or a color name lacks a value.
 */
@file:JvmName("MaterialKt")

package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.order.InvalidOrderException
import com.brarorex.barista.web.orders.requests.dto.MaterialDTO

fun Material(dto: MaterialDTO?): Material? {
    if (dto == null) return null

    // Validate MATERIAL`s name
    if (dto.name.isBlank()) {
        throw InvalidOrderException("material name is required")
    }

    // Validate color name and value presence consistency
    if (!dto.colorName.isNullOrBlank() && dto.colorValue.isNullOrBlank()) {
        throw InvalidOrderException("color value is required when color name is specified")
    }

    return Material(name = dto.name, colorName = dto.colorName, colorValue = dto.colorValue)
}
