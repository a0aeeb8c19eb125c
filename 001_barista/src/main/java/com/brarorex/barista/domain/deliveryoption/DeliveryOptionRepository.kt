/*
 * Keeps delivery options in memory, keyed by room id, and each save replaces a room's whole list.
 * Nothing is persisted. The map has no locking of its own; the importer wraps its saves in a
 * synchronized block.
 */
package com.brarorex.barista.domain.deliveryoption

import org.springframework.stereotype.Repository

@Repository
class DeliveryOptionRepository {
    private var deliveryOptions: MutableMap<Long, List<DeliveryOption>> = mutableMapOf()

    fun save(
        roomId: Long,
        deliveryOptions: List<DeliveryOption>,
    ) {
        save(mapOf(roomId to deliveryOptions))
    }

    fun save(deliveryOptions: Map<Long, List<DeliveryOption>>) {
        // an empty list does not replace options already stored for a room
        val toSave = deliveryOptions.filterNot { this.deliveryOptions.containsKey(it.key) && it.value.isEmpty() }
        this.deliveryOptions.putAll(toSave)
    }

    fun find(roomId: Long) = deliveryOptions[roomId]

    fun find(
        roomId: Long,
        name: String,
    ) = find(roomId)?.find { it.name == name }

    /**
     * Returns null, not zero, for a room that was never saved, so a caller can tell an unknown
     * room from a room with an empty list.
     */
    fun count(roomId: Long) = deliveryOptions[roomId]?.count()?.toLong()

    /**
     * Sums the list sizes across all rooms. It gives 0 when nothing is stored.
     */
    fun count(): Long {
        var count = 0L
        deliveryOptions.values.forEach { count += it.size }
        return count
    }
}
