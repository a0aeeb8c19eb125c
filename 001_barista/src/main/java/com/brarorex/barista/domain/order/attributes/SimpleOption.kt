/*
 * Holds the name of an option chosen on an order, embedded in the owning entity's table. Order
 * uses it for several attributes and overrides the name column for each of them.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.Embeddable

@Embeddable
data class SimpleOption(
    val name: String
)
