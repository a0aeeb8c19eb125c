/*
 * Request body carrying a single flag for double-sided printing.
 */
package com.brarorex.barista.web.orders.requests.dto

data class PrintOnBothSidesDTO(val enabled: Boolean)
