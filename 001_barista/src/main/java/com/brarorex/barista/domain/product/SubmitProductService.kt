/*
 * Creates a product in a room within one transaction. The request is checked first, then the room
 * must exist, then a per-room product cap is applied, and each failure throws its own nested
 * exception before anything is saved.
 */
package com.brarorex.barista.domain.product

import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.room.RoomRepository
import com.brarorex.barista.web.products.SubmitProductRequest
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class SubmitProductService(
    private val productRepository: ProductRepository,
    private val roomRepository: RoomRepository
) {
    @Transactional
    operator fun invoke(roomId: Long, request: SubmitProductRequest): Product {
        if (request.isNotValid()) throw InvalidRequest()
        val room = roomRepository.find(roomId) ?: throw RoomNotFound()

        if (room.type == Room.Type.PUBLISHED_MINI_ROOM) {
            val nonDeletedProducts = productRepository.countNonDeleted(room)
            // Published mini rooms hold at most five non-deleted products, so with five already
            // present a sixth submission throws; other room types have no cap.
            if (nonDeletedProducts >= 5) throw MiniRoomProductsLimitReached()
        }

        val product = Product(request, room)
        return productRepository.save(product)
    }

    class InvalidRequest : RuntimeException()
    class RoomNotFound : RuntimeException()
    class MiniRoomProductsLimitReached : RuntimeException()
}
