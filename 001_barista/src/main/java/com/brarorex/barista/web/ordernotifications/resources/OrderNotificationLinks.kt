/*
 * Keeps the link relation name shared by order notification resources.
 */
package com.brarorex.barista.web.ordernotifications.resources

object OrderNotificationLinks {

    const val REL_ORDER = "order"

}
