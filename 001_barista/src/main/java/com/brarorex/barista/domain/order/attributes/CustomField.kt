/*
 * Stores one name/value pair of a custom attribute in the custom_field table; the owning custom
 * attribute keeps the list order.
 */
package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.BaristaEntity
import jakarta.persistence.Basic
import jakarta.persistence.Entity
import jakarta.persistence.Table

@Entity
@Table(name = "custom_field")
class CustomField(
        @Basic
        var name: String,
        @Basic
        var value: String?
) : BaristaEntity() {

    /**
     * Hidden from Kotlin code; kept so JPA can instantiate the entity.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : this("", null)
}
