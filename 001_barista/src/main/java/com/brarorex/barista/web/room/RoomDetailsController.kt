/*
 * Returns a room's details as the string the repository holds for the path's room id; unlike the
 * sibling room controllers, no role check is declared here.
 */
package com.brarorex.barista.web.room

import com.brarorex.barista.domain.room.RoomDetailsRepository
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/rooms/{roomId}/details")
class RoomDetailsController(private val repository: RoomDetailsRepository) {

    @GetMapping
    fun roomDetails(@PathVariable("roomId") roomId: Long): String? {
        // A null from the repository is not turned into a 404 here; the handler returns it as is.
        return repository.find(roomId)
    }
}
