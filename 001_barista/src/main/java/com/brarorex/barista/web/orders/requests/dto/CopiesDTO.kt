/*
 * Wraps the requested copy count as a Long, with no range check.
 */
package com.brarorex.barista.web.orders.requests.dto

data class CopiesDTO(val quantity: Long)
