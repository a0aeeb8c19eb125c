/*
 * Filter of an orders listing, bound from the query parameters keyword, statusId, productId and
 * the date range start, end (ISO instants) and field (SUBMITTED or CHARGED).
 */
package com.brarorex.barista.web.orders.requests

import com.brarorex.barista.domain.order.InvalidDateRangeException
import com.brarorex.barista.domain.order.OrderDateRangeFilter
import java.time.Instant

data class OrdersFilterRequest(
    val keyword: String?,
    val statusId: Long?,
    val productId: Long?,
    val start: Instant?,
    val end: Instant?,
    val field: String?
) {
    // null when none of start, end and field is given
    @Throws(InvalidDateRangeException::class)
    fun getOrderDateRangeFilter(): OrderDateRangeFilter? = OrderDateRangeFilter.create(start, end, field)
}
