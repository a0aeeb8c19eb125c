/*
 * Checked exception carrying a message about a room id that matches no room.
 */
package com.brarorex.barista.domain.room

class RoomNotFoundException(message: String) : Exception(message)
