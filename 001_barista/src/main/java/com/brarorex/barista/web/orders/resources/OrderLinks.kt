/*
 * Link relation names for order resources, with separate internal and external comment relations.
 */
package com.brarorex.barista.web.orders.resources

object OrderLinks {
    const val REL_STATUS: String = "status"
    const val REL_COMMENTS: String = "comments"
    const val REL_COMMENTS_INTERNAL: String = "commentsInternal"
    const val REL_COMMENTS_EXTERNAL: String = "commentsExternal"
}
