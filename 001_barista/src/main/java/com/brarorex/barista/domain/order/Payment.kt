/*
 * Payment details embedded as columns of the owning entity's table. They record whether and when
 * an order was charged and by which user, the amount, an optional adjustment with its reason, and
 * an embedded account.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.domain.user.User
import jakarta.persistence.Column
import jakarta.persistence.Embeddable
import jakarta.persistence.Embedded
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import java.math.BigDecimal
import java.time.Instant

/**
 * All fields start unset, with charged false; amount and adjustment are decimal columns with 18
 * digits, 5 of them after the point.
 */
@Embeddable
data class Payment(
    @Column(name = "payment_charged")
    var charged: Boolean = false,

    @Column(name = "payment_amount", columnDefinition = "decimal", precision = 18, scale = 5)
    var amount: BigDecimal? = null,
    @Column(name = "payment_adjustment", columnDefinition = "decimal", precision = 18, scale = 5)
    var adjustment: BigDecimal? = null,
    @Column(name = "payment_adjustment_reason")
    var adjustmentReason: String? = null,

    @Column(name = "payment_charged_time")
    var chargedTime: Instant? = null,
    @ManyToOne
    @JoinColumn(name = "payment_charged_by_id")
    var chargedBy: User? = null,

    @Embedded
    var account: Account? = null,
)
