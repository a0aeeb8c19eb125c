/*
 * A persisted cost estimate holds a total, an optional description and an ordered list of line
 * items that it owns. The items are saved, loaded and deleted together with the estimate. Equality
 * and hashing use only these values, so two estimates with the same contents are equal whatever
 * their persistence identity.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.BaristaEntity
import jakarta.persistence.Basic
import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToMany
import jakarta.persistence.OrderColumn
import java.math.BigDecimal

/**
 * The total and the items are stored separately, so total is not recomputed from the items here.
 */
@Entity
class CostEstimate(
    @Column(
        columnDefinition = "decimal",
        precision = 18,
        scale = 5
    )
    var total: BigDecimal,
    @Basic
    var description: String?,
    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "cost_estimate_id", updatable = false, nullable = false)
    @OrderColumn(name = "order_index")
    val items: List<CostEstimateItem> = emptyList()
) : BaristaEntity() {
    /**
     * Normalises any Number through amount(), so passing 12 stores 12.00000.
     */
    constructor(total: Number, description: String?, items: List<CostEstimateItem>) : this(
        total.amount(),
        description,
        items
    )

    /**
     * Items are compared as ordered lists, so the same items in a different order make the
     * estimates unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CostEstimate) return false
        return total == other.total &&
            description == other.description &&
            items == other.items
    }

    /**
     * Uses the same fields as equals, so equal estimates hash alike.
     */
    override fun hashCode(): Int {
        var result = total.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + items.hashCode()
        return result
    }

    override fun toString(): String =
        "CostEstimate(total=$total, description=$description, items=$items)"
}
