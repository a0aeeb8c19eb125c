/*
 * Custom attribute whose rows are stored with visibility ALL in the shared custom table.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.DiscriminatorValue
import jakarta.persistence.Entity

@Entity
@DiscriminatorValue("ALL")
class Custom(name: String, fields: List<CustomField> = emptyList()) : CustomBase(name, fields.toMutableList()) {

    /**
     * Hidden from Kotlin code; kept for JPA instantiation.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : this("")
}
