/*
 * Holds an order's packaging name and optional item count per set as embedded columns.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

@Embeddable
data class Packaging(
    @Column(name = "packaging_name")
    var name: String,

    @Column(name = "packaging_items_per_set")
    var itemsPerSet: Int? = null
)
