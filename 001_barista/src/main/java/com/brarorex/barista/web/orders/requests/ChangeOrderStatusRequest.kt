/*
 * Request body holding a single Long id, bound from JSON.
 */
package com.brarorex.barista.web.orders.requests

data class ChangeOrderStatusRequest(val id: Long)
