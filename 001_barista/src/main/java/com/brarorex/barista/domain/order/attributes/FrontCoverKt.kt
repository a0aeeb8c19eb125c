/*
 * Maps an optional front-cover DTO onto FrontCover.
 */
package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.web.orders.requests.dto.FrontCoverDTO

/**
 * A null DTO returns null, with no validation.
 */
fun FrontCover(dto: FrontCoverDTO?) = dto?.let { FrontCover(it.name, it.printOnCover) }
