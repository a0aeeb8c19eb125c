/*
 * Names a binding, with optional sub-attributes that default to null when omitted.
 */
package com.brarorex.barista.web.orders.requests.dto

class BindingDTO @JvmOverloads constructor(
    val name: String,
    val subAttributes: List<BindingAttributeDTO>? = null
)
