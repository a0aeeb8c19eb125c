/*
 * Request body naming a script id, which may be omitted, and the target product ids.
 */
package com.brarorex.barista.web.products

data class ApplyCostEstimationScriptToProductsRequest(
        val costEstimationScriptId: Long? = null,
        val productIds: List<Long>,
)
