/*
 * Holds an order's number of copies as a column embedded in the owning entity's table.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

@Embeddable
data class Copies(
    @Column(name = "copies_quantity")
    val quantity: Long
)
