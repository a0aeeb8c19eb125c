/*
 * Stores one name/value pair of a binding in the binding_attribute table; the DTO constructor
 * validates before delegating to the primary constructor.
 */
package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.domain.BaristaEntity
import com.brarorex.barista.domain.order.InvalidOrderException
import com.brarorex.barista.web.orders.requests.dto.BindingAttributeDTO
import jakarta.persistence.Basic
import jakarta.persistence.Entity
import jakarta.persistence.Table

@Entity
@Table(name = "binding_attribute")
class BindingAttribute(
        @Basic
        var name: String,
        @Basic
        var value: String
) : BaristaEntity() {

    /**
     * A blank name or value fails require, and its message lambda throws InvalidOrderException, so
     * that exception escapes instead of IllegalArgumentException.
     */
    @Throws(InvalidOrderException::class)
    constructor(dto: BindingAttributeDTO) : this(
            name = dto.name.also { require(it.isNotBlank()) { throw InvalidOrderException("name is required") } },
            value = dto.value.also { require(it.isNotBlank()) { throw InvalidOrderException("value is required") } }
    )

    /**
     * Hidden from Kotlin code; kept so JPA can instantiate the entity.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : this("", "")

}
