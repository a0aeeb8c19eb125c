/*
 * Request body naming the type a room should change to.
 */
package com.brarorex.barista.domain.room

data class ModifyRoomTypeRequest(
    val type: Room.Type,
)
