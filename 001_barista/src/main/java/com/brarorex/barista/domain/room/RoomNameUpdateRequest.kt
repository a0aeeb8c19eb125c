/*
 * Validates a rename request, rejecting a blank name with InvalidRoomException.
 */
package com.brarorex.barista.domain.room

data class RoomNameUpdateRequest(val name: String) {
    fun validate() {
        if (name.isBlank()) {
            throw InvalidRoomException("name is required")
        }
    }
}
