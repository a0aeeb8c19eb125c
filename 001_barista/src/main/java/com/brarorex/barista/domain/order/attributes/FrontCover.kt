/*
 * Front cover values embedded as columns in the owning entity's table.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

@Embeddable
data class FrontCover(
        @field:Column(name = "front_cover_name") val name: String,
        @field:Column(name = "front_cover_print_on_cover") val printOnCover: String? = null
) {
    /**
     * Hidden from Kotlin code; kept for JPA.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : this("")
}
