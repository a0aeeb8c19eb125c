/*
 * Changes a room's type after checking publishing rules and license limits, then saves the room.
 * invoke first loads the room and refuses any move between two published types. It then checks the
 * licensed count for the target type and, for a mini room only, the caps on products and
 * workflows. Only after all checks pass does it call Room.updateType and save. Each failed check
 * throws one of the nested exceptions and leaves the room unchanged.
 */
package com.brarorex.barista.domain.room

import com.brarorex.barista.domain.orderstatus.OrderStatusRepository
import com.brarorex.barista.domain.product.ProductRepository
import com.brarorex.barista.domain.room.Room.Type.PUBLISHED_FAB_LAB
import com.brarorex.barista.domain.room.Room.Type.PUBLISHED_MINI_ROOM
import com.brarorex.barista.domain.room.Room.Type.PUBLISHED_PRINT_ROOM
import com.brarorex.barista.domain.room.Room.Type.SANDBOX
import com.brarorex.barista.integration.PapercutService
import org.springframework.stereotype.Service

@Service
class ModifyRoomTypeService(
    private val roomRepository: RoomRepository,
    private val productRepository: ProductRepository,
    private val orderStatusRepository: OrderStatusRepository,
    private val papercutService: PapercutService,
) {

    operator fun invoke(
        id: Long,
        request: ModifyRoomTypeRequest,
    ) {
        val room = roomRepository.find(id) ?: throw RoomNotFound()
        // One side must be SANDBOX: SANDBOX to PUBLISHED_FAB_LAB passes, and so does
        // PUBLISHED_PRINT_ROOM back to SANDBOX, but PUBLISHED_PRINT_ROOM to PUBLISHED_FAB_LAB
        // fails.
        if (request.type != SANDBOX && room.type != SANDBOX) {
            throw RoomAlreadyPublished()
        }

        checkRoomsLimit(request.type)
        if (request.type == PUBLISHED_MINI_ROOM) {
            checkProductsLimit(room)
            checkWorkflowLimit(room)
        }

        room.updateType(request.type)
        roomRepository.save(room)
    }

    private fun checkRoomsLimit(type: Room.Type) {
        val rooms = roomRepository.find(type)
        val license = papercutService.license()
        val limitReached =
            when (type) {
                SANDBOX -> false
                // Counts rooms already of the target type. With license.rooms at 2 and two print
                // rooms published, a third is refused.
                PUBLISHED_PRINT_ROOM -> rooms.size >= license.rooms
                PUBLISHED_FAB_LAB -> rooms.size >= license.fabLabs
                PUBLISHED_MINI_ROOM -> rooms.size >= license.miniRooms
            }
        if (limitReached) {
            throw RoomLimitReached()
        }
    }

    private fun checkWorkflowLimit(room: Room) {
        val workflowCount = orderStatusRepository.countNonDeleted(room)
        // Up to three non-deleted workflows pass; four or more block the mini room.
        if (workflowCount > 3L) {
            throw MiniRoomWorkflowLimitExceeded()
        }
    }

    private fun checkProductsLimit(room: Room) {
        val productsCount = productRepository.countNonDeleted(room)
        // Up to five non-deleted products pass; six or more are refused.
        if (productsCount > 5L) {
            throw MiniRoomProductsLimitExceeded()
        }
    }

    class RoomNotFound : RuntimeException()

    class RoomAlreadyPublished : RuntimeException()

    class RoomLimitReached : RuntimeException()

    class MiniRoomProductsLimitExceeded : RuntimeException()

    class MiniRoomWorkflowLimitExceeded : RuntimeException()
}
