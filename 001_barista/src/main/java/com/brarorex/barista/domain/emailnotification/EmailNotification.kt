/*
 * Immutable holder for one rendered email's subject, plain-text body and HTML body.
 */
package com.brarorex.barista.domain.emailnotification

data class EmailNotification(
    val subject: String,
    val text: String,
    val html: String,
)
