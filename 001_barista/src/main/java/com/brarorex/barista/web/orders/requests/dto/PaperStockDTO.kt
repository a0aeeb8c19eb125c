/*
 * Describes paper stock by size and color; type is optional, null by default.
 */
package com.brarorex.barista.web.orders.requests.dto

data class PaperStockDTO @JvmOverloads constructor(
    val size: String,
    val color: String,
    val type: String? = null,
)
