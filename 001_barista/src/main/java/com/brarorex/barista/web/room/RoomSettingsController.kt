/*
 * Gives operators three GET endpoints that re-run an import for one room: order statuses, room
 * details or delivery options. Each handler follows the same path: look up the room by the path
 * id, answer an empty 404 if the lookup returns null, otherwise call the matching importer and
 * answer an empty 200. The result of the import call is not used. Exceptions from an importer are
 * not caught here, so they leave the handler and no 200 is sent.
 */
package com.brarorex.barista.web.room

import com.brarorex.barista.domain.deliveryoption.DeliveryOptionsImporter
import com.brarorex.barista.domain.orderstatus.OrderStatusImporter
import com.brarorex.barista.domain.room.RoomDetailsRepository
import com.brarorex.barista.domain.room.RoomRepository
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.notFound
import org.springframework.http.ResponseEntity.ok
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/api/rooms/{roomId}/settings"], produces = [MediaType.APPLICATION_JSON_VALUE])
class RoomSettingsController(
    private val roomRepository: RoomRepository,
    private val orderStatusImporter: OrderStatusImporter,
    private val roomDetailsRepository: RoomDetailsRepository,
    private val deliveryOptionsImporter: DeliveryOptionsImporter
) {
    /**
     * All three reload endpoints require the OPERATOR role.
     */
    @PreAuthorize("hasRole('OPERATOR')")
    @GetMapping("/orderStatuses/reload")
    fun reloadOrderStatuses(@PathVariable("roomId") roomId: Long): ResponseEntity<Any> {
        val room = roomRepository.find(roomId)
            ?: return notFound().build()

        // The importer gets the whole room object found above.
        orderStatusImporter.importFor(room)

        return ok().build()
    }

    @PreAuthorize("hasRole('OPERATOR')")
    @GetMapping("/roomDetails/reload")
    fun reloadRoomDetails(@PathVariable("roomId") roomId: Long): ResponseEntity<Any> {
        val room = roomRepository.find(roomId)
            ?: return notFound().build()

        // Room details are imported through the same repository that the details and import log
        // controllers read from, so those endpoints can reflect this reload.
        roomDetailsRepository.importFor(room)

        return ok().build()
    }

    @PreAuthorize("hasRole('OPERATOR')")
    @GetMapping("/deliveryOptions/reload")
    fun reloadDeliveryOptions(@PathVariable("roomId") roomId: Long): ResponseEntity<Any> {
        val room = roomRepository.find(roomId)
            ?: return notFound().build()

        // Unlike the other two imports, this one is given only the room's id, not the room object.
        deliveryOptionsImporter.importFor(room.id)

        return ok().build()
    }
}
