/*
 * Checked exception carrying a message about an invalid room.
 */
package com.brarorex.barista.domain.room

class InvalidRoomException(message: String) : Exception(message)
