/*
 * Holds an order's material name and optional color name and value as columns embedded in the
 * owning entity's table.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.Column
import jakarta.persistence.Embeddable

@Embeddable
data class Material(
    @Column(name = "material_name")
    var name: String,

    @Column(name = "material_color_name")
    var colorName: String? = null,

    @Column(name = "material_color_value")
    var colorValue: String? = null
)
