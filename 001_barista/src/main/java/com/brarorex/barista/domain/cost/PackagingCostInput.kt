/*
 * Packaging item's name, description, items per set and cost; numbers default to zero.
 */
package com.brarorex.barista.domain.cost

import java.math.BigDecimal

data class PackagingCostInput(
    val name: String,
    val description: String?,
    val itemsPerSet: Int? = 0,
    val cost: BigDecimal? = 0.toBigDecimal(),
)
