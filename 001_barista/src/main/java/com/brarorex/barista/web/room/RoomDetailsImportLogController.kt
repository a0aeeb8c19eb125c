/*
 * Lets operators read the import log for one room: the repository's importLog result is sent as
 * JSON with status 200, or an empty 404 when it yields null.
 */
package com.brarorex.barista.web.room

import com.brarorex.barista.domain.room.RoomDetailsRepository
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/api/rooms/{roomId}/roomDetailsImportLog"], produces = [MediaType.APPLICATION_JSON_VALUE])
class RoomDetailsImportLogController(private val roomDetailsRepository: RoomDetailsRepository) {

    /**
     * Method security checks the OPERATOR role before the handler body runs, so a refused caller
     * never reaches the repository.
     */
    @PreAuthorize("hasRole('OPERATOR')")
    @GetMapping
    fun log(@PathVariable("roomId") roomId: Long): ResponseEntity<Any> {
        val resource = roomDetailsRepository.importLog(roomId)
            ?: return ResponseEntity.notFound().build()
        return ResponseEntity.ok(resource)
    }
}
