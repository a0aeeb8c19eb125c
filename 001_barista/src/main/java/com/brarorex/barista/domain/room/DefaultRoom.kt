/*
 * Constants for the default room: id 1, which Room's format turns into room-01.
 */
package com.brarorex.barista.domain.room

object DefaultRoom {

    const val ID: Long = 1L
    const val SHORT_NAME = "room-01"
}
