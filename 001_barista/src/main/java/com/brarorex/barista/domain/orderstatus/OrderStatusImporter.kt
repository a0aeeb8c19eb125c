/*
 * Imports each room's workflow.json into persisted order statuses and records the outcome per room
 * in an in-memory log that importLog and hasImportErrors expose. importFor reads the file, rejects
 * mini-room workflows with too many statuses, and validates names and types. It then merges the
 * file with the room's stored statuses: case-insensitive name matches are updated and undeleted,
 * unknown names are created, and statuses missing from the file are deleted. The merged list is
 * renumbered and saved, and any failure is caught and kept as that room's log entry.
 */
package com.brarorex.barista.domain.orderstatus

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.base.MoreObjects
import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.settings.LogEntry
import java.io.IOException
import java.nio.charset.StandardCharsets
import mu.KotlinLogging
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.stereotype.Component
import org.springframework.transaction.annotation.Transactional

@Component
class OrderStatusImporter(
    private val settings: ApplicationSettings,
    private val repository: OrderStatusRepository,
    private val mapper: ObjectMapper
) {

    private val log = KotlinLogging.logger {}

    /**
     * Keyed by room id; each import replaces the room's previous entry, so only the latest outcome
     * is kept.
     */
    private val importLog: MutableMap<Long, LogEntry> = mutableMapOf()

    @Synchronized
    fun importLog(roomId: Long): LogEntry? {
        return importLog[roomId]
    }

    fun hasImportErrors(roomId: Long): Boolean {
        val entry = this.importLog(roomId)
        // A room that was never imported has no entry and so reports no errors; a successful
        // import stores a null error.
        return entry?.error != null
    }

    @Transactional
    @Synchronized
    fun importFor(room: Room) {
        // For example, shortName lobby resolves to <roomsConfigLocation
        // directory>/lobby/workflow.json.
        val configLocation =
            FileSystemResource("${settings.roomsConfigLocation.file.path}/${room.shortName}/workflow.json")
        try {
            if (configLocation.exists()) {
                val configured = readConfigured(configLocation)

                // Published mini rooms allow at most three statuses; a longer file is only logged
                // and recorded as an error code, and the room's stored statuses stay untouched.
                if (room.type == Room.Type.PUBLISHED_MINI_ROOM && configured.size > 3) {
                    importLog[room.id] = LogEntry(
                        configLocation.filename,
                        "MINI_ROOM_WORKFLOW_LIMIT_EXCEEDED"
                    )

                    log.info {
                        "${Room.Type.PUBLISHED_MINI_ROOM} allows maximum of 3 workflow statuses, " +
                                "but configuration file defines ${configured.size}: " +
                                "${configured.map { it.name }}. " +
                                "Configuration has not been imported."
                    }
                } else {
                    validate(configured)

                    val existing = readExisting(room)

                    val merged = merge(room, configured, existing)

                    // The list includes statuses removed from the file, so their deleted flag and
                    // new position are saved along with the active ones.
                    repository.saveAll(merged)

                    importLog[room.id] = LogEntry(configLocation.filename, null)
                }
            } else {
                importLog[room.id] = LogEntry(
                    configLocation.filename,
                    "Configuration file is missing."
                )

                log.warn { "Workflow configuration '$configLocation' is missing." }
            }
        } catch (e: Exception) {
            // Read and validation failures arrive wrapped in IllegalStateException, so the cause's
            // message is preferred; exceptions without a cause use their own message. Nothing is
            // rethrown, so the startup loop goes on to the remaining rooms.
            val cause = e.cause ?: e

            importLog[room.id] = LogEntry(configLocation.filename, cause.message)

            log.error(e.message, e.cause)
        }
    }

    private fun readExisting(room: Room): List<OrderStatus> {
        val existing = repository.findByRoom(room.id)

        try {
            log.info { "Existing order statuses: ${mapper.writeValueAsString(existing)}" }
        } catch (e: JsonProcessingException) {
            throw IllegalStateException("Unexpected error.", e)
        }

        return existing
    }

    private fun readConfigured(config: Resource): List<ConfiguredOrderStatus> {
        try {
            val content = config.file.readText(StandardCharsets.UTF_8)

            log.info {
                "Importing workflow configuration from `${config.file.absolutePath}`. " +
                        "Content:\n$content"
            }

            // Expects a JSON array of objects with name, type and charging; the file is read once
            // for the log and again for parsing.
            return mapper.readValue(config.file, object : TypeReference<List<ConfiguredOrderStatus>>() {})
        } catch (e: IOException) {
            throw IllegalStateException("Workflow configuration file cannot be read.", e)
        }
    }

    private fun merge(
        room: Room,
        configured: List<ConfiguredOrderStatus>,
        existing: List<OrderStatus>
    ): List<OrderStatus> {
        // Configured statuses come first in file order, then the removed ones, so the list index
        // gives each active status its configured position.
        val merged = addedAndRetained(room, configured, existing)
            .plus(deletedFromConfiguration(configured, existing))

        updatePositions(merged)

        return merged
    }

    /**
     * One entry of workflow.json; the name is trimmed so surrounding spaces affect neither
     * matching nor uniqueness.
     */
    class ConfiguredOrderStatus(name: String, val type: OrderStatusType, val charging: Boolean) {

        val name = name.trim()

        override fun toString(): String {
            return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("type", type)
                .add("charging", charging).toString()
        }
    }

    /**
     * Runs before any stored status is touched, so an invalid file leaves the room's workflow
     * unchanged.
     */
    private fun validate(statuses: List<OrderStatusImporter.ConfiguredOrderStatus>) {
        validateNamesAreUnique(statuses)
        validateAtLeastOneNewStatus(statuses)
        validateAtLeastOneCompletedStatus(statuses)
    }

    private fun validateNamesAreUnique(statuses: List<OrderStatusImporter.ConfiguredOrderStatus>) {
        // For example, "Ready" and "ready " both become "ready" and are rejected as duplicates.
        val names = statuses.map { it.name.lowercase() }

        if (names.distinct().size < statuses.size) {
            throw IllegalStateException(
                "Workflow configuration file must not contain statuses with the same name (case insensitive)."
            )
        }
    }

    private fun validateAtLeastOneNewStatus(statuses: List<OrderStatusImporter.ConfiguredOrderStatus>) {
        if (statuses.none { it.type == OrderStatusType.New }) {
            throw IllegalStateException("Workflow configuration file must contain at least one 'New' status.")
        }
    }

    private fun validateAtLeastOneCompletedStatus(statuses: List<OrderStatusImporter.ConfiguredOrderStatus>) {
        if (statuses.none { it.type == OrderStatusType.Completed }) {
            throw IllegalStateException("Workflow configuration file must contain at least one 'Completed' status.")
        }
    }

    private fun addedAndRetained(
        room: Room,
        configured: List<OrderStatusImporter.ConfiguredOrderStatus>,
        existing: List<OrderStatus>
    ): List<OrderStatus> {
        return configured.map { createNewOrUpdateExisting(room, it, existing) }
    }

    private fun createNewOrUpdateExisting(
        room: Room,
        configured: OrderStatusImporter.ConfiguredOrderStatus,
        existing: List<OrderStatus>
    ): OrderStatus {
        // Because matching ignores case, changing "ready" to "Ready" in the file updates the same
        // status to the new spelling instead of creating another.
        val status = existing.firstOrNull { it.name.equals(configured.name, true) }

        return if (status != null) {
            updateExistingStatus(status, configured)

            status
        } else {
            createNewStatus(room, configured)
        }
    }

    private fun createNewStatus(
        room: Room,
        configured: OrderStatusImporter.ConfiguredOrderStatus
    ): OrderStatus {
        try {
            return OrderStatus(room, configured.name, configured.type, configured.charging)
        } catch (e: InvalidOrderStatusException) {
            // The caught exception is not attached, so this message is what ends up in the import
            // log.
            throw IllegalStateException(String.format("Cannot create status form %s.", configured))
        }
    }

    private fun updateExistingStatus(
        existing: OrderStatus,
        configured: OrderStatusImporter.ConfiguredOrderStatus
    ) {
        try {
            existing.update(configured.name, configured.type, configured.charging)
            // A status deleted by an earlier import comes back when its name reappears in the
            // file.
            existing.undelete()
        } catch (e: InvalidOrderStatusException) {
            throw IllegalStateException(String.format("Cannot update %s with %s.", existing, configured))
        }
    }

    private fun deletedFromConfiguration(
        configured: List<OrderStatusImporter.ConfiguredOrderStatus>,
        existing: List<OrderStatus>
    ): List<OrderStatus> {
        val deleted = existing
            .filterNot { ex -> configured.any { it.name.equals(ex.name, true) } }

        deleted.forEach { it.delete() }

        return deleted
    }

    private fun updatePositions(merged: List<OrderStatus>) {
        merged.forEachIndexed { index, status ->
            // deleted statuses are moved behind all active ones
            val position = if (status.isDeleted) 1000000 else index + 1
            status.changePosition(position)
        }
    }
}
