/*
 * Read-only summary of a room for listings. The id, short name, name and type are read from the
 * room once at construction. The product counts and the configuration error flag are supplied by
 * the caller. toString includes every field.
 */
package com.brarorex.barista.domain.room

import com.google.common.base.MoreObjects

class RoomOverview(room: Room,
                   val productsPublishedCount: Int,
                   val productsDraftCount: Int,
                   val hasConfigurationErrors: Boolean) {

    val id = room.id
    val shortName = room.shortName
    val name = room.name
    val type = room.type

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("shortName", shortName)
                .add("name", name)
                .add("productsPublishedCount", productsPublishedCount)
                .add("productsDraftCount", productsDraftCount)
                .add("hasConfigurationErrors", hasConfigurationErrors)
                .add("type", type)
                .toString()
    }
}
