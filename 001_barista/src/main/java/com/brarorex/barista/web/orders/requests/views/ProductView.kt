/*
 * Read-only projection of a product, exposing only its name.
 */
package com.brarorex.barista.web.orders.requests.views

interface ProductView {
    val name: String
}
