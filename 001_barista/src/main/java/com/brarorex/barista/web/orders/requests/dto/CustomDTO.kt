/*
 * Groups a named custom option with its required list of fields.
 */
package com.brarorex.barista.web.orders.requests.dto

data class CustomDTO(
    val name: String,
    val fields: List<CustomFieldDTO>
)
