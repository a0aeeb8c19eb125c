/*
 * Carries a charge for one order: a base amount plus an optional signed adjustment that must come
 * with a reason. validate checks the adjustment and the combined total against fixed bounds and
 * precision, and throws InvalidChargeRequest with a readable message at the first rule broken.
 * getTotalAmount supplies the sum to validate and to callers.
 */
package com.brarorex.barista.web.charging

import java.math.BigDecimal
import java.math.RoundingMode

data class ChargeRequest(
    val orderId: Long,
        val amount: BigDecimal,
        val adjustment: BigDecimal? = null,
        val adjustmentReason: String? = null
) {
    class InvalidChargeRequest(message: String?) : RuntimeException(message)

    fun validate() {
        /**
         * The adjustment alone may be anywhere in ±999999999999 inclusive, so a negative
         * adjustment passes as long as the total stays non-negative.
         */
        if (adjustment != null && (adjustment > 999999999999.toBigDecimal() || adjustment < BigDecimal(
                -999999999999
            ))
        ) {
            throw InvalidChargeRequest("Adjustment is invalid.")
        }

        val totalAmount = getTotalAmount()

        if (totalAmount < BigDecimal.ZERO) {
            throw InvalidChargeRequest("Total amount (amount plus any adjustment) must not be negative.")
        }

        if (totalAmount > BigDecimal(999999999999)) {
            throw InvalidChargeRequest("Total amount (amount plus any adjustment) is too large.")
        }

        /**
         * Scale counts the digits as written. So 1.500000 has scale 6 but equals 1.50000 after
         * rounding and passes, while 1.000001 changes when rounded and is rejected.
         */
        if (totalAmount.scale() > 5) {
            val roundedTotalAmount = totalAmount.setScale(5, RoundingMode.HALF_UP)
            if (totalAmount.compareTo(roundedTotalAmount) != 0) {
                throw InvalidChargeRequest("Total amount (amount plus any adjustment) is not a valid currency value.")
            }
        }

        if (adjustment != null && (adjustmentReason.isNullOrBlank())) {
            throw InvalidChargeRequest("Adjustment reason is required")
        }
    }

    fun getTotalAmount() = if (adjustment != null) amount.add(adjustment) else amount
}
