/*
 * Shared base for named custom attributes: every subclass lives in one custom table, told apart by
 * the visibility discriminator column.
 */
package com.brarorex.barista.domain.order.attributes

import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.BaristaEntity
import jakarta.persistence.Basic
import jakarta.persistence.CascadeType
import jakarta.persistence.DiscriminatorColumn
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Inheritance
import jakarta.persistence.InheritanceType
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToMany
import jakarta.persistence.OrderColumn
import jakarta.persistence.Table

/**
 * Subclasses supply discriminator values, such as ALL for Custom and OPERATOR_ONLY for
 * CustomOperatorOnly.
 */
@Entity
@Table(name = "custom")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "visibility")
abstract class CustomBase(
        @field:Basic var name: String,
        @field:OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, orphanRemoval = true)
        @field:JoinColumn(name = "custom_id", updatable = false, nullable = false)
        @field:OrderColumn(name = "order_index")
        var fields: MutableList<CustomField> = mutableListOf()
) : BaristaEntity() {

    /**
     * Prints name and fields via Guava's helper; because fields load eagerly, printing them needs
     * no extra query.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("fields", fields)
                .toString()
    }

    /**
     * Hidden from Kotlin code; kept for JPA instantiation.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : this("")
}
