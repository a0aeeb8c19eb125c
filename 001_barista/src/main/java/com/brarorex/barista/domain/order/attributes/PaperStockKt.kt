/*
 * Turns a paper stock DTO into a PaperStock, mapping null to null; checks run in order, so a blank
 * size is reported before a blank color.
 */
@file:JvmName("PaperStockKt")

package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.order.InvalidOrderException
import com.brarorex.barista.web.orders.requests.dto.PaperStockDTO

fun PaperStock(dto: PaperStockDTO?): PaperStock? {
    return when {
        dto == null -> null
        dto.size.isBlank() -> throw InvalidOrderException("Paper stock size is required.")
        dto.color.isBlank() -> throw InvalidOrderException("Paper stock color is required.")
        // A null type gives false through the elvis and passes; only a present but blank type
        // throws.
        dto.type?.isBlank() ?: false -> throw InvalidOrderException("Paper stock type should not be empty.")
        else -> PaperStock(size = dto.size, color = dto.color, type = dto.type)
    }
}
