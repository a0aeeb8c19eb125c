/*
 * Names a front cover; printOnCover is optional and defaults to null.
 */
package com.brarorex.barista.web.orders.requests.dto

data class FrontCoverDTO(val name: String, val printOnCover: String? = null)
