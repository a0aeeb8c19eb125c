/*
 * Checked exception for a failed room deletion, keeping both message and cause.
 */
package com.brarorex.barista.domain.room

class RoomDeleteException(
    message: String,
    cause: Throwable,
) : Exception(message, cause)
