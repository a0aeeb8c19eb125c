/*
 * Describes a room; shortName zero-pads the id, so 7 gives room-07.
 */
package com.brarorex.barista.migration

internal data class Room(
        val id: Long,
        val name: String,
        val numberOfProducts: Long
) {
    val shortName get() = "room-%02d".format(id)

}
