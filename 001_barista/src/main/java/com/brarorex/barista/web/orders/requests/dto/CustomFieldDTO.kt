/*
 * A field of a custom attribute with its value, which may be left out.
 */
package com.brarorex.barista.web.orders.requests.dto

data class CustomFieldDTO(val name: String, val value: String?)
