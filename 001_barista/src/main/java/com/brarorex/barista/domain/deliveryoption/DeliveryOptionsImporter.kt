/*
 * Loads each room's delivery options from a JSON file in that room's folder under the rooms
 * configuration location, checks them, and stores both the options and a per-room import outcome.
 * All rooms are imported once when the bean is initialized, and a single room can be re-imported
 * later. Every failure becomes an empty option list plus a LogEntry carrying an error message
 * instead of a thrown exception. Because the repository ignores an empty list for a room it
 * already holds, a failed re-import keeps the last good options while the log records the error.
 */
package com.brarorex.barista.domain.deliveryoption

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.room.RoomRepository
import com.brarorex.barista.domain.settings.LogEntry
import jakarta.annotation.PostConstruct
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component
import java.io.File
import java.io.IOException

private const val CONFIGURATION_FILENAME = "delivery-options.json"

@Component
class DeliveryOptionsImporter(
    private val settings: ApplicationSettings,
    private val roomRepository: RoomRepository,
    private val deliveryOptionRepository: DeliveryOptionRepository,
    private val mapper: ObjectMapper,
) {
    private val log = LoggerFactory.getLogger(DeliveryOptionsImporter::class.java)

    /**
     * Holds the latest import outcome per room; an entry whose error is null means the import
     * succeeded.
     */
    private val importLog: MutableMap<Long, LogEntry> = mutableMapOf()

    @PostConstruct
    fun importAll() {
        roomRepository
            .find()
            .associate { room -> room.id to parseConfigurationFileFor(room) }
            .let { imported ->
                synchronized(this) {
                    // Both maps are written inside one lock so concurrent imports do not
                    // interleave their writes.
                    deliveryOptionRepository.save(imported.map { it.key to it.value.first }.toMap())
                    importLog.putAll(imported.map { it.key to it.value.second }.toMap())
                }
            }
    }

    fun importFor(roomId: Long) {
        // The !! throws if RoomRepository has no room with this id.
        roomRepository.find(roomId)!!.let { room ->

            val (deliveryOptions, logEntry) = parseConfigurationFileFor(room)

            synchronized(this) {
                deliveryOptionRepository.save(roomId, deliveryOptions)
                importLog.put(roomId, logEntry)
            }
        }
    }

    fun importLog(roomId: Long) = synchronized(this) { importLog[roomId] }

    fun hasImportErrors(roomId: Long) = importLog(roomId)?.error != null

    private fun parseConfigurationFileFor(room: Room): Pair<List<DeliveryOption>, LogEntry> {
        val file =
            try {
                // The path is the room's shortName folder plus the fixed file name. Resolving the
                // configured location can throw IOException, which is reported the same way as a
                // missing file.
                File(settings.roomsConfigLocation.file, room.shortName + "/" + CONFIGURATION_FILENAME)
            } catch (e: IOException) {
                log.warn("'{}' directory is missing.", settings.roomsConfigLocation)
                return listOf<DeliveryOption>() to importError("Configuration file is missing")
            }
        if (!file.exists()) {
            log.warn("Delivery options configuration '{}' is missing.", file)
            return listOf<DeliveryOption>() to importError("Configuration file is missing")
        }

        return try {
            file.let {
                log.info("Importing delivery options from '${it.absolutePath}'")
                mapper.typeFactory
                    .constructCollectionType(List::class.java, DeliveryOption::class.java)
                    .let { type -> mapper.readerFor(type).readValue<List<DeliveryOption>>(file) }
            }.let { deliveryOptions ->
                if (deliveryOptions.isEmpty()) {
                    log.warn("No delivery options defined for {}.", room)
                    emptyList<DeliveryOption>() to importError("Configuration files has no delivery options defined.")
                } else if (!namesAreUnique(deliveryOptions)) {
                    log.warn("Delivery options for {} has duplicated 'name' values.", room)
                    emptyList<DeliveryOption>() to importError("Configuration file has duplicated 'name' values.")
                } else {
                    deliveryOptions to importSuccess()
                }
            }
        } catch (e: JsonProcessingException) {
            // This handler must come before the IOException handler, because
            // JsonProcessingException is a subclass of IOException and would otherwise be reported
            // as unreadable.
            log.warn("Delivery options for {} has invalid content.", room, e)
            emptyList<DeliveryOption>() to importError("Configuration file has invalid content.", e)
        } catch (e: IOException) {
            log.warn("Delivery options for {} cannot be read.", room, e)
            emptyList<DeliveryOption>() to importError("Configuration file cannot be read.", e)
        }
    }

    /**
     * Names are compared in lower case. For example, "Desk" and "desk" give 1 distinct key against
     * 2 options, so the list is rejected as a duplicate.
     */
    private fun namesAreUnique(deliveryOptions: List<DeliveryOption>): Boolean =
        deliveryOptions.distinctBy { it.name.lowercase() }.size == deliveryOptions.size

    private fun importSuccess() = LogEntry(CONFIGURATION_FILENAME, null)

    private fun importError(
        message: String,
        e: Exception? = null,
    ) = if (e == null) {
        LogEntry(CONFIGURATION_FILENAME, message)
    } else {
        // It prefers the wrapped cause's message, which produces an entry such as "Configuration
        // file has invalid content: " followed by that message.
        val cause = e.cause ?: e
        LogEntry(CONFIGURATION_FILENAME, "$message: ${cause.message}")
    }
}
