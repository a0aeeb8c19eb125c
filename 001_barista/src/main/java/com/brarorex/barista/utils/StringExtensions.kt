/*
 * Null-aware blank checks; both return false when the receiver is null.
 */
package com.brarorex.barista.utils

fun String?.isNotNullAndBlank() = this?.isBlank() == true

fun String?.isNotNullNorBlank() = this?.isBlank() == false
