/*
 * Returns a room's email notification settings, sorted by type, within a transaction, and raises
 * RoomNotFound when no room has the given id.
 */
package com.brarorex.barista.domain.emailnotificationsettings

import com.brarorex.barista.domain.room.RoomRepository
import jakarta.transaction.Transactional
import java.util.SortedSet
import org.springframework.stereotype.Service

@Service
class EmailNotificationSettingsService(private val roomRepository: RoomRepository) {

    @Transactional
    @Throws(RoomNotFound::class)
    fun process(roomId: Long): SortedSet<EmailNotificationSettings> {
        // A missing room becomes the checked RoomNotFound rather than an empty set.
        val room = roomRepository.findById(roomId).orElseThrow { RoomNotFound() }
        return room.emailNotificationSettings
    }

    class RoomNotFound : Exception()
}
