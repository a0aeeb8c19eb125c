/*
 * Renames a stored room in one transaction: it validates the request, loads the room by id, throws
 * RoomNotFoundException when there is none, then saves the renamed room.
 */
package com.brarorex.barista.domain.room

import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class RoomUpdateNameService(private val roomRepository: RoomRepository) {

    @Transactional
    fun updateName(id: Long, request: RoomNameUpdateRequest) {
        request.validate()
        val room = roomRepository.find(id) ?: throw RoomNotFoundException("room not found with id = $id")
        room.updateName(request.name)
        roomRepository.save(room)
    }

}
