/*
 * Defines each email notification kind with its template file name, default subject, message and
 * action link text, an optional previous-comments heading, and the names of variables its text may
 * use. The defaults seed new EmailNotificationSettings. The template name selects the .txt and
 * .html files that EmailTemplateRepository loads.
 */
package com.brarorex.barista.domain.emailnotificationsettings

import com.google.common.base.MoreObjects

@Suppress("MaxLineLength")
enum class EmailNotificationType(
    val templateName: String,
    val subject: String,
    val message: String,
    val actionLinkText: String,
    val previousCommentHeading: String? = null,
    val variables: List<String>
) {
    /**
     * The backslash keeps $productName and $roomName as literal placeholders in the string,
     * instead of Kotlin interpolating them.
     */
    CUSTOMER_ORDER_SUBMITTED(
        "customer-order-submitted",
        "Your \$productName order has been submitted to \$roomName.",
        "Hi, there!\n\nYour \$roomName order of \$productName has been submitted.",
        "View Order",
        variables = listOf("customerName", "roomName", "productName")
    ),
    /**
     * Shares its template name with CUSTOMER_ORDER_STATUS_COMPLETED, so both statuses load the
     * same files and differ only in their default text.
     */
    CUSTOMER_ORDER_STATUS_IN_PROGRESS(
        "customer-order-status-updated",
        "Your \$roomName order of \$productName is now in progress.",
        "Hi, there!\n\nWe have started processing your \$roomName order of \$productName.",
        "View Order",
        variables = listOf("customerName", "roomName", "productName")
    ),
    CUSTOMER_ORDER_STATUS_COMPLETED(
        "customer-order-status-updated",
        "Your \$roomName order of \$productName has been completed.",
        "Hi, there!\n\nYour \$roomName order of \$productName has been completed.",
        "View Order",
        variables = listOf("customerName", "roomName", "productName")
    ),
    /**
     * The only type with a previous-comments heading; its message uses comment.createdBy, which is
     * one of the variables listed below.
     */
    CUSTOMER_RECEIVED_OPERATOR_COMMENT(
        "customer-received-operator-comment",
        "A new comment has been posted on your \$roomName order of \$productName.",
        "Hi, there!\n\n\$comment.createdBy left a comment on your order with \$roomName!",
        "Reply",
        previousCommentHeading = "Previous Message(s)",
        variables = listOf("customerName", "roomName", "productName", "comment.createdBy", "comment.createdOn")
    );

    /**
     * Leaves out variables.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("templateName", templateName)
            .add("subject", subject)
            .add("message", message)
            .add("actionLinkText", actionLinkText)
            .add("previousCommentHeading", previousCommentHeading)
            .toString()
    }
}
