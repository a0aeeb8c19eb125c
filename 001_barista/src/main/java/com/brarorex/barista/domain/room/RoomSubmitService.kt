/*
 * Creates a new room in one transactional call: it validates the request, saves the room, builds
 * the room's folder of configuration files on disk, then runs the default imports. process runs
 * these steps in a fixed order. createConfiguration makes the room folder and its products
 * subfolder, and copyConfigFile copies each template file from the room-template classpath folder
 * into that room folder.
 */
package com.brarorex.barista.domain.room

import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.deliveryoption.DeliveryOptionsImporter
import com.brarorex.barista.domain.orderstatus.OrderStatusImporter
import mu.KotlinLogging
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class RoomSubmitService(
        private val roomRepository: RoomRepository,
        private val settings: ApplicationSettings,
        private val deliveryOptionsImporter: DeliveryOptionsImporter,
        private val orderStatusImporter: OrderStatusImporter,
        private val roomDetailsRepository: RoomDetailsRepository) {

    private val log = KotlinLogging.logger {}
    /**
     * Classpath base folder; copyConfigFile builds each template path from its path string.
     */
    private val roomTemplateFolder = ClassPathResource("room-template")

    @Transactional
    fun process(request: RoomSubmitRequest): Room {
        request.validate()

        // 1. Create the room.
        val room = Room(request)
        roomRepository.save(room)

        // 2. Create room configuration folder.
        createConfiguration(room)

        // 3. Import default delivery options.
        deliveryOptionsImporter.importFor(room.id)

        // 4. Import default order status.
        orderStatusImporter.importFor(room)

        // 5. Import room details.
        roomDetailsRepository.importFor(room)

        return room
    }

    /**
     * Runs before the imports in process, so delivery-options.json and room-details.md are already
     * in the room folder when their importers are called.
     */
    private fun createConfiguration(room: Room) {
        val file = settings.roomsConfigLocation.file
        val roomFolder = file.resolve(room.shortName)
        if (!roomFolder.exists()) {
            log.debug("Creating folder for {}.", room)
            // createDirectories also creates any missing parent folders of the configuration
            // location.
            java.nio.file.Files.createDirectories(roomFolder.toPath())
        }
        // Create product folder too
        val productsFolder = roomFolder.resolve("products")
        if (!productsFolder.exists()) {
            // createDirectory is enough here because the room folder exists by this point.
            java.nio.file.Files.createDirectory(productsFolder.toPath())
        }
        // And *also* copy all standard config files (with REPLACE_EXISTING option).
        copyConfigFile(roomFolder, "workflow.json")
        copyConfigFile(roomFolder, "room-details.md")
        copyConfigFile(roomFolder, "delivery-options.json")
        // and make them writable.
        makeRoomConfigurationFilesWritable(roomFolder.toPath(), log)
    }

    private fun copyConfigFile(roomFolder: File, filename: String) {
        // For workflow.json this gives room-template/workflow.json.
        val src = roomTemplateFolder.path + "/" + filename
        val resource = ClassPathResource(src)
        val dest = roomFolder.resolve(filename).toPath()
        log.debug("Copying '{}' to '{}'.", src, dest.toFile().absolutePath)
        // REPLACE_EXISTING overwrites files left by an earlier room with the same shortName;
        // without it the copy would fail on an existing file.
        resource.inputStream.use { Files.copy(it, dest, StandardCopyOption.REPLACE_EXISTING) }
    }

}
