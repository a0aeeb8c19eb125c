/*
 * Formats comment times in the server's default time zone as year/month/day and 24-hour time. Also
 * computes a gravatar-style MD5 hex hash of an email's CP1252 bytes.
 */
@file:JvmName("CommentNotificationServiceKt")

package com.brarorex.barista.domain.comment

import org.apache.commons.codec.digest.DigestUtils
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

val COMMENT_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")

fun localDateTime(dateTime: Instant): String =
    LocalDateTime.ofInstant(dateTime, ZoneId.systemDefault()).format(COMMENT_TIME_FORMAT)

fun gravatarHash(email: String): String? =
    try { DigestUtils.md5Hex(email.toByteArray(charset("CP1252"))) }
    catch (ex: UnsupportedEncodingException) { null }
