/*
 * After injection, imports details for every room returned by find. An exception here fails this
 * bean, and with it startup.
 */
package com.brarorex.barista.domain.room

import jakarta.annotation.PostConstruct
import org.springframework.stereotype.Component

@Component
class OnStartupRoomDetailsImporter(
    private val roomRepository: RoomRepository,
    private val roomDetailsRepository: RoomDetailsRepository,
) {

    @PostConstruct
    fun importAll() {
        roomRepository.find().forEach(roomDetailsRepository::importFor)
    }
}
