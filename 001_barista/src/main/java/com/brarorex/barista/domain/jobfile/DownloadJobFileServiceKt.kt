/*
 * Operators may download from any order; other principals only from orders whose user's externalId
 * equals theirs.
 */
package com.brarorex.barista.domain.jobfile

import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.security.BaristaPrincipal

fun BaristaPrincipal.isAuthorizedToDownloadFileFrom(order: Order) =
    this.isInRole("OPERATOR") || order.user.externalId == externalId
