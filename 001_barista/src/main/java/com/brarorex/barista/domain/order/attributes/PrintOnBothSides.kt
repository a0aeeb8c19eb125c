/*
 * Holds an order's single- or double-sided choice as a column embedded in the owning entity's
 * table.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

@Embeddable
data class PrintOnBothSides(
    @Column(name = "print_on_both_sides_enabled")
    val enabled: Boolean
)
