/*
 * Wraps one flag telling whether color is enabled for the request.
 */
package com.brarorex.barista.web.orders.requests.dto

data class ColorDTO(
    val enabled: Boolean,
)
