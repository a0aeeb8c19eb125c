/*
 * Gives operators a read-only endpoint that returns a room's email notification settings. The room
 * id comes from the path, and the service looks up that room's settings. The assembler then wraps
 * them in a collection model. An unknown room gives 404 instead of an error.
 */
package com.brarorex.barista.web.emailnotificationsettings

import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationSettingsService
import com.brarorex.barista.web.emailnotificationsettings.resources.EmailNotificationSettingsResourceAssembler
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/rooms/{id}/emailNotificationSettings"], produces = ["application/json"])
class EmailNotificationSettingsController(
  private val emailNotificationSettingsService: EmailNotificationSettingsService
) {

    @GetMapping
    @PreAuthorize("hasRole('OPERATOR')")
    fun emailNotificationSettings(@PathVariable id: Long, resourceAssembler: EmailNotificationSettingsResourceAssembler): ResponseEntity<Any> {
        return try {
            val settings = emailNotificationSettingsService.process(id)
            // toCollectionModel wraps whatever the service returns, so a room with no settings
            // gives 200 with an empty collection.
            ResponseEntity.ok(resourceAssembler.toCollectionModel(settings))
        } catch (exc: EmailNotificationSettingsService.RoomNotFound) {
            // Only RoomNotFound becomes an empty 404, and any other exception propagates out of
            // the handler.
            ResponseEntity.notFound().build()
        }
    }

}
