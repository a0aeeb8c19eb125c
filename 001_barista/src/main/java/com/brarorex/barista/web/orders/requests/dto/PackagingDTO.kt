/*
 * Names a packaging option; itemsPerSet is nullable and defaults to null when absent.
 */
package com.brarorex.barista.web.orders.requests.dto

data class PackagingDTO(
    val name: String,
    val itemsPerSet: Int? = null,
)
