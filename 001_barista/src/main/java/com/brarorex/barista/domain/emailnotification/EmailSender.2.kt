/*
 * Declares the file-private logger and the attempt count and backoff bounds kept beside
 * EmailSender.
 */
package com.brarorex.barista.domain.emailnotification

import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(EmailSender::class.java)
private const val MAX_ATTEMPTS = 3
private const val BASE_BACKOFF_MS = 500L
private const val MAX_BACKOFF_MS = 3000L
