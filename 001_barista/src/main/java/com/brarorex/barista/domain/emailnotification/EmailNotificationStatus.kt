/*
 * Possible statuses of an email notification: off, sent, or one of four failures.
 */
package com.brarorex.barista.domain.emailnotification

enum class EmailNotificationStatus {
    OFF,
    SENT,
    ERROR_SENDING,
    ERROR_USER_MISSING_EMAIL,
    ERROR_MISSING_TEMPLATE,
    ERROR_RENDERING,
}
