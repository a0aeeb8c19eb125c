/*
 * Holds the variable names used by email notification settings as string constants, split into a
 * Public group and an Internal group. Both names under comment share the "comment." prefix.
 */
package com.brarorex.barista.domain.emailnotificationsettings

object Variables {
    object Public {
        const val CUSTOMER_NAME = "customerName"
        const val ROOM_NAME = "roomName"
        const val PRODUCT_NAME = "productName"
        const val COMMENT_CREATED_BY = "comment.createdBy"
        const val COMMENT_CREATED_ON = "comment.createdOn"
    }

    object Internal {
        const val HOME_LINK = "homeLink"
        const val ORDER_LINK = "orderLink"
        const val COMMENT = "comment"
        const val PREVIOUS_COMMENTS = "previousComments"
        const val COMMENTED_BY_GRAVATAR = "commentedByGravatar"
        const val MESSAGE = "message"
        const val ACTION_LINK_TEXT = "actionLinkText"
        const val PREVIOUS_COMMENTS_HEADING = "previousCommentsHeading"
    }
}
