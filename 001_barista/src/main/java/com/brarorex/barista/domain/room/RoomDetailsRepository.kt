/*
 * Loads each room's room-details.md from its folder under the rooms configuration location,
 * renders the Markdown to HTML and keeps the result in memory by room id. importFor fills both
 * maps, while find, importLog and hasImportErrors only read them. For a room that was never
 * imported, find and importLog return null. Every import records a log entry whose error is null
 * on success or holds the reason for a missing or unreadable file.
 */
package com.brarorex.barista.domain.room

import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.settings.LogEntry
import java.io.IOException
import java.util.LinkedHashMap
import org.commonmark.node.Node
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.slf4j.LoggerFactory
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.stereotype.Repository
import org.springframework.util.StringUtils

@Repository
class RoomDetailsRepository(
    private val settings: ApplicationSettings) {

    @Synchronized
    fun importLog(roomId: Long): LogEntry? {
        return importLog[roomId]
    }

    fun hasImportErrors(roomId: Long): Boolean {
        // False both when the last import succeeded and when no import has been recorded for the
        // room.
        return importLog(roomId)?.error != null
    }

    /**
     * Requires a room with an id, since every branch dereferences room.id with !!. A missing or
     * unreadable file stores an empty string, so find then returns "" rather than null.
     */
    @Synchronized
    fun importFor(room: Room) {
        val configLocation: Resource = FileSystemResource("${settings.roomsConfigLocation.file.path}/${room.shortName}/room-details.md")

        var details: String
        try {
            if (configLocation.exists()) {
                log.info("Importing room details configuration from '{}'.", configLocation)
                val markdown = String(java.nio.file.Files.readAllBytes(configLocation.file.toPath()), Charsets.UTF_8)
                // Blank content only logs a warning; it still parses to empty HTML and is recorded
                // as a success.
                if (!StringUtils.hasText(markdown)) {
                    log.warn("Room details configuration file has no content.")
                }

                val document: Node = parser.parse(markdown)
                details = htmlRenderer.render(document)
                importLog[room.id!!] = LogEntry(configLocation.filename!!, null)
                log.info("Imported room details configuration successfully:\n{}", details)
            } else {
                details = ""
                importLog[room.id!!] = LogEntry(configLocation.filename!!, "Configuration file is missing.")
                log.warn("Room details configuration '{}' is missing.", configLocation)
            }
        } catch (e: IOException) {
            details = ""
            importLog[room.id!!] = LogEntry(configLocation.filename!!, e.message ?: "Configuration file cannot be read.")
            log.error("Unable to read room details configuration from '{}'.", configLocation, e)
        }

        detailsMap[room.id!!] = details
    }

    fun find(roomId: Long): String? {
        return detailsMap[roomId]
    }

    private val htmlRenderer: HtmlRenderer = HtmlRenderer.builder().build()
    private val parser = Parser.builder().build()
    private var detailsMap: MutableMap<Long, String> = LinkedHashMap()
    private val importLog: MutableMap<Long, LogEntry> = LinkedHashMap()
    private val log = LoggerFactory.getLogger(RoomDetailsRepository::class.java)
}
