/*
 * Custom attribute stored with visibility OPERATOR_ONLY in the shared custom table.
 */
package com.brarorex.barista.domain.order.attributes

import jakarta.persistence.DiscriminatorValue
import jakarta.persistence.Entity

@Entity
@DiscriminatorValue("OPERATOR_ONLY")
class CustomOperatorOnly(name: String, fields: List<CustomField> = emptyList()) : CustomBase(name, fields.toMutableList()) {
    /**
     * Hidden from Kotlin code; kept for JPA instantiation.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : this("")
}
