/*
 * Names the chosen option of a simple attribute.
 */
package com.brarorex.barista.web.orders.requests.dto

data class SimpleOptionDTO(val name: String)
