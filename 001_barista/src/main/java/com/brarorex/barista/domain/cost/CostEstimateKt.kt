@file:JvmName("CostEstimateKt")

package com.brarorex.barista.domain.cost

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Goes through the double's decimal string, so 0.1 gives 0.10000 rather than its binary expansion.
 * A value like 1.234565 is then rounded half up to five places.
 */
fun Number.amount(): BigDecimal = BigDecimal(this.toDouble().toString()).setScale(5, RoundingMode.HALF_UP)
