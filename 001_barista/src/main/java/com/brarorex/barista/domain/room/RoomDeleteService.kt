/*
 * Looks up a room by id, calls delete on it, saves it back and then removes the room's folder
 * under the configured rooms location. All of these steps run in one transaction. The folder is
 * touched only after the save call. A folder that cannot be deleted surfaces as
 * RoomDeleteException.
 */
package com.brarorex.barista.domain.room

import com.brarorex.barista.configuration.settings.ApplicationSettings
import java.io.IOException
import org.apache.commons.io.FileUtils
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class RoomDeleteService(
    private val roomRepository: RoomRepository,
    private val settings: ApplicationSettings) {

    @Transactional(rollbackFor = [RoomDeleteException::class])
    fun process(id: Long) {
        // The repository query skips rooms flagged deleted, so deleting the same id twice throws
        // here the second time.
        val room = roomRepository.find(id) ?: throw RoomNotFoundException("room not found with id = $id")

        room.delete()

        roomRepository.save(room)

        removeConfigurationFiles(room)
    }

    private fun removeConfigurationFiles(room: Room) {
        val folder = settings.roomsConfigLocation.file
        // The folder is named by the room's short name, the same folder RoomDetailsRepository
        // reads room-details.md from.
        val roomFolder = folder.resolve(room.shortName)

        if (roomFolder.exists()) {
            try {
                log.debug("Deleting folder for {}.", room)
                FileUtils.deleteDirectory(roomFolder)
            } catch (e: IOException) {
                throw RoomDeleteException(e.message!!, e)
            }
        }
    }

    private val log = LoggerFactory.getLogger(RoomDeleteService::class.java)
}
