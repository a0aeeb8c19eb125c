/*
 * A single line of a cost estimate: a name, an optional description, a five-decimal cost and a
 * display style. Its equality and hash use these four values only.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.BaristaEntity
import jakarta.persistence.Basic
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import java.math.BigDecimal

/**
 * The style is stored by its constant name, so renaming OPTION_1 or OPTION_2 would no longer match
 * rows already stored.
 */
@Entity
class CostEstimateItem(
    @Basic
    var name: String,
    @Basic
    var description: String? = null,
    @Column(
        columnDefinition = "decimal",
        precision = 18,
        scale = 5
    )
    var cost: BigDecimal,
    @Enumerated(EnumType.STRING)
    var style: Style = Style.OPTION_1
) : BaristaEntity() {
    /**
     * Lets callers pass an Int or Double cost. For example, 2.5 becomes 2.50000 through amount().
     */
    constructor(
        name: String,
        description: String? = null,
        cost: Number,
        type: Style = Style.OPTION_1
    ) : this(name, description, cost.amount(), type)

    /**
     * BigDecimal equality counts scale, so 1.5 and 1.50000 differ. Both constructors set scale 5,
     * though the primary constructor keeps whatever scale it is given.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CostEstimateItem) return false
        return name == other.name &&
            description == other.description &&
            cost == other.cost &&
            style == other.style
    }

    /**
     * Uses the same fields as equals, so equal items hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + cost.hashCode()
        result = 31 * result + style.hashCode()
        return result
    }

    override fun toString(): String =
        "CostEstimateItem(name='$name', description=$description, cost=$cost, style=$style)"

    enum class Style {
        OPTION_1,
        OPTION_2
    }
}
