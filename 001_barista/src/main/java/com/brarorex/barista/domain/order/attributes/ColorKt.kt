/*
 * Converts an optional colour DTO into a Color.
 */
package com.brarorex.barista.domain.order.attributes

import com.brarorex.barista.web.orders.requests.dto.ColorDTO

/**
 * A null DTO yields null; otherwise only enabled is used.
 */
fun Color(dto: ColorDTO?) = dto?.let { Color(it.enabled) }
