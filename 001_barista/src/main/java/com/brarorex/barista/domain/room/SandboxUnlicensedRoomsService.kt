/*
 * Moves published rooms that go beyond a license's counts back to sandbox. invoke walks every room
 * type and pairs each published type with its licensed count. sanboxUnlicensed then keeps the
 * allowed number of rooms published and saves the rest as SANDBOX.
 */
package com.brarorex.barista.domain.room

import com.brarorex.barista.integration.domain.License
import mu.KotlinLogging
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class SandboxUnlicensedRoomsService(private val roomRepository: RoomRepository) {

    private val log = KotlinLogging.logger {}

    @Transactional
    operator fun invoke(license: License) {
        log.info { "Checking published rooms with the license: $license" }
        for (type in Room.Type.values()) {
            when (type) {
                Room.Type.SANDBOX -> {
                    // Nothing do to for sandbox.
                }
                Room.Type.PUBLISHED_PRINT_ROOM -> sanboxUnlicensed(type, license.rooms)
                Room.Type.PUBLISHED_FAB_LAB -> sanboxUnlicensed(type, license.fabLabs)
                Room.Type.PUBLISHED_MINI_ROOM -> sanboxUnlicensed(type, license.miniRooms)
            }
        }
    }

    private fun sanboxUnlicensed(type: Room.Type, licensed: Int) {
        val rooms = roomRepository.find(type)
        val published = rooms.size
        // For example, 5 published rooms with 3 licensed give 2 unlicensed; zero or a negative
        // result means every room is within the license.
        val unlicensed = published - licensed
        if (unlicensed > 0) {
            // Sorting by ascending lastPublishedOn, with id as the tie-breaker, keeps the
            // earliest-published rooms, so the most recently published rooms beyond the license
            // are the ones sandboxed.
            val updated = rooms
                    .sortedWith(compareBy<Room> { it.lastPublishedOn }.thenBy { it.id })
                    // What we can't afford to keep published.
                    .drop(licensed)
                    .map { it.updateType(Room.Type.SANDBOX); it } // in place
            roomRepository.saveAll(updated)
            log.info { "Found $unlicensed unlicensed rooms [$type] out of $published published. Sandboxing $updated." }
        } else {
            log.info { "All $published published rooms [$type] are licensed." }
        }
    }
}
