/*
 * Names a material; @JvmOverloads lets Java callers omit the trailing color fields.
 */
package com.brarorex.barista.web.orders.requests.dto

data class MaterialDTO @JvmOverloads constructor(val name: String, val colorName: String? = null, val colorValue: String? = null)
