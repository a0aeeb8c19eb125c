/*
 * Publication state of a product, either DRAFT or PUBLISHED.
 */
package com.brarorex.barista.domain.product

enum class ProductVisibility {
    DRAFT,
    PUBLISHED
}
