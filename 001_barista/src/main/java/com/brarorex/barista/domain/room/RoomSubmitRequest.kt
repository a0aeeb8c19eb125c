/*
 * Carries a new room's name and rejects a blank one.
 */
package com.brarorex.barista.domain.room

data class RoomSubmitRequest(
    val name: String
) {
    fun validate() {
        if (name.isBlank()) {
            throw InvalidRoomException("name is required")
        }
    }
}
