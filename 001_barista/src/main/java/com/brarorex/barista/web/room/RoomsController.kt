/*
 * Serves the room collection API: listing rooms for the signed-in principal, and operator-only
 * create, delete, rename and change-of-type operations. Each write handler passes the path id or
 * request body to a single domain service and maps the domain exceptions that service throws to
 * HTTP statuses, with error bodies built by grumpyResponse. Successful writes return empty bodies,
 * and creation answers 201 with a Location header. Exceptions that a handler does not list in its
 * catch clauses leave the handler.
 */
package com.brarorex.barista.web.room

import com.brarorex.barista.domain.room.InvalidRoomException
import com.brarorex.barista.domain.room.ModifyRoomTypeRequest
import com.brarorex.barista.domain.room.ModifyRoomTypeService
import com.brarorex.barista.domain.room.RoomDeleteException
import com.brarorex.barista.domain.room.RoomDeleteService
import com.brarorex.barista.domain.room.RoomNameUpdateRequest
import com.brarorex.barista.domain.room.RoomNotFoundException
import com.brarorex.barista.domain.room.RoomSubmitRequest
import com.brarorex.barista.domain.room.RoomSubmitService
import com.brarorex.barista.domain.room.RoomUpdateNameService
import com.brarorex.barista.domain.room.RoomsOverviewService
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.GrumpyReason
import com.brarorex.barista.web.grumpyResponse
import com.brarorex.barista.web.room.resources.RoomResourceAssembler
import mu.KotlinLogging
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.badRequest
import org.springframework.http.ResponseEntity.created
import org.springframework.http.ResponseEntity.ok
import org.springframework.http.ResponseEntity.status
import org.springframework.http.ResponseEntity.unprocessableContent
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/api/rooms"], produces = [MediaType.APPLICATION_JSON_VALUE])
class RoomsController(
    private val roomsOverviewService: RoomsOverviewService,
    private val roomSubmitService: RoomSubmitService,
    private val roomDeleteService: RoomDeleteService,
    private val roomUpdateNameService: RoomUpdateNameService,
    private val modifyRoomTypeService: ModifyRoomTypeService
) {
    /**
     * The logger is used only when a room delete fails.
     */
    private val log = KotlinLogging.logger {}

    @GetMapping
    fun publishedRooms(
        @AuthenticationPrincipal principal: BaristaPrincipal,
        resourceAssembler: RoomResourceAssembler
    ): ResponseEntity<Any> {
        // The overview service receives the authenticated principal, so the returned rooms can
        // differ from caller to caller.
        val rooms = roomsOverviewService.roomsOverview(principal)
        return ok(resourceAssembler.toCollectionModel(rooms))
    }

    @PostMapping
    @PreAuthorize("hasRole('OPERATOR')")
    fun submit(@RequestBody request: RoomSubmitRequest): ResponseEntity<Any> {
        return try {
            val room = roomSubmitService.process(request)
            // The link is built from this controller's /api/rooms mapping plus the new id, so a
            // room saved with id 42 gives a Location of /api/rooms/42.
            val location = WebMvcLinkBuilder.linkTo(javaClass).slash(room.id).toUri()
            created(location).build()
        } catch (e: InvalidRoomException) {
            // An invalid submission gets a bare 400 with no body, unlike the other write
            // endpoints, which attach a grumpy response.
            badRequest().build()
        }
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('OPERATOR')")
    fun delete(@PathVariable id: Long): ResponseEntity<Any> {
        return try {
            roomDeleteService.process(id)
            ok().build()
        } catch (e: RoomNotFoundException) {
            // A missing room yields 404 with the exception wrapped in the body, and nothing is
            // logged.
            status(HttpStatus.NOT_FOUND).body(grumpyResponse(e))
        } catch (e: RoomDeleteException) {
            // Only RoomDeleteException is logged, together with its stack trace, before the 500
            // answer.
            log.error(e) { "Cannot delete room with id $id." }
            status(HttpStatus.INTERNAL_SERVER_ERROR).body(grumpyResponse(e))
        }
    }

    @PostMapping("/{id}/name")
    @PreAuthorize("hasRole('OPERATOR')")
    fun updateName(
        @PathVariable id: Long,
        @RequestBody request: RoomNameUpdateRequest
    ): ResponseEntity<Any> {
        return try {
            // InvalidRoomException maps to 400 and RoomNotFoundException to 404; any other
            // exception is not caught here.
            roomUpdateNameService.updateName(id, request)
            ok().build()
        } catch (e: InvalidRoomException) {
            status(HttpStatus.BAD_REQUEST).body(grumpyResponse(e))
        } catch (e: RoomNotFoundException) {
            status(HttpStatus.NOT_FOUND).body(grumpyResponse(e))
        }
    }

    @PostMapping("/{id}/type")
    @PreAuthorize("hasRole('OPERATOR')")
    fun modifyRoomType(
        @PathVariable id: Long,
        @RequestBody request: ModifyRoomTypeRequest
    ): ResponseEntity<Any> = try {
        // ModifyRoomTypeService reports a missing room and its rule violations through its own
        // nested exception types, which are mapped below.
        modifyRoomTypeService.invoke(id, request)
        ok().build()
    } catch (e: InvalidRoomException) {
        status(HttpStatus.BAD_REQUEST).body(grumpyResponse(e))
    } catch (all: ModifyRoomTypeService.RoomNotFound) {
        // The nested RoomNotFound gives 404 with the exception in the body, like the shared
        // RoomNotFoundException elsewhere in this controller.
        status(HttpStatus.NOT_FOUND).body(grumpyResponse(all))
    } catch (all: ModifyRoomTypeService.RoomAlreadyPublished) {
        // Each rule violation answers 422, and its body carries a fixed GrumpyReason value rather
        // than the caught exception.
        unprocessableContent().body(grumpyResponse(GrumpyReason.ROOM_ALREADY_PUBLISHED))
    } catch (all: ModifyRoomTypeService.RoomLimitReached) {
        unprocessableContent().body(grumpyResponse(GrumpyReason.PUBLISHED_ROOMS_LIMIT_REACHED))
    } catch (all: ModifyRoomTypeService.MiniRoomProductsLimitExceeded) {
        unprocessableContent().body(grumpyResponse(GrumpyReason.MINI_ROOM_PRODUCTS_LIMIT_EXCEEDED))
    } catch (all: ModifyRoomTypeService.MiniRoomWorkflowLimitExceeded) {
        unprocessableContent().body(grumpyResponse(GrumpyReason.MINI_ROOM_WORKFLOW_LIMIT_EXCEEDED))
    }
}
