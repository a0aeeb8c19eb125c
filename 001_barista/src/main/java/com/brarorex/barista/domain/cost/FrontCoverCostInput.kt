/*
 * Front cover name, optional texts and cost; cost defaults to zero.
 */
package com.brarorex.barista.domain.cost

import java.math.BigDecimal

data class FrontCoverCostInput(
    val name: String,
    val description: String? = null,
    val printOnCover: String? = null,
    val cost: BigDecimal? = 0.toBigDecimal(),
)
