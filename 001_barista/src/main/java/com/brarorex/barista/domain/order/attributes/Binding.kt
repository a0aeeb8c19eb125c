/*
 * Persists a named binding that owns its attributes, cascading every operation to them and
 * removing any attribute dropped from the set.
 */
package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.BaristaEntity
import jakarta.persistence.Basic
import jakarta.persistence.CascadeType
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToMany
import jakarta.persistence.OrderBy

@Entity
class Binding(
        @field:Basic var name: String,
        @field:OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, orphanRemoval = true)
        @field:JoinColumn(name = "binding_id", updatable = false, nullable = false)
        @field:OrderBy(value = "id ASC")
        var attributes: MutableSet<BindingAttribute> = mutableSetOf()
) : BaristaEntity() {

    /**
     * Hidden from Kotlin callers but still present for JPA, which needs a no-arg constructor.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : this("", mutableSetOf())
}
