/*
 * Holds an order's colour choice as a column embedded in the owning entity's table.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

@Embeddable
data class Color(
    @Column(name = "color_enabled")
    val enabled: Boolean
)
