/*
 * Merges two statuses: a matching side is discarded, and two non-matches union their reason sets.
 */
@file:JvmName("ProductMatchingStatusKt")

package com.brarorex.barista.domain.order.productmatching

operator fun ProductMatchingStatus.plus(other: ProductMatchingStatus): ProductMatchingStatus = when {
    other.matches -> copy()
    matches -> other.copy()
    else -> ProductMatchingStatus(false, nonMatchReasons!! + other.nonMatchReasons!!)
}
