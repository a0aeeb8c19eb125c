/*
 * Holds the plain-text and HTML bodies of one email template together.
 */
package com.brarorex.barista.domain.emailnotification.template

data class EmailTemplate(val text: String, val html: String)
