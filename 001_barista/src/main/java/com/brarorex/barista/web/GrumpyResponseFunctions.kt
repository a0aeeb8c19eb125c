/*
 * Shortcuts for building GrumpyResponse values; overloads taking no reason keep the default
 * UNSPECIFIED, and Java callers reach them through the class GrumpyResponseKt.
 */
@file:JvmName("GrumpyResponseKt")

package com.brarorex.barista.web

fun grumpyResponse(message: String?) = GrumpyResponse(message = message)

fun grumpyResponse(e: Exception) = GrumpyResponse(message = e.message)

fun grumpyResponse(reason: GrumpyReason) = GrumpyResponse(reason = reason.name)

fun grumpyResponseWithReason(reason: String) = GrumpyResponse(reason = reason)

fun grumpyResponse(reason: GrumpyReason, message: String?) = GrumpyResponse(reason.name, message)
