/*
 * A binding sub-attribute and the option chosen for it.
 */
package com.brarorex.barista.web.orders.requests.dto

data class BindingAttributeDTO(val name: String, val value: String)
