/*
 * Creates a cost estimation script for a room in one transaction. The request is validated first,
 * then the room is looked up by id. A new script built from the request and the room is saved and
 * returned.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.room.RoomNotFoundException
import com.brarorex.barista.domain.room.RoomRepository
import com.brarorex.barista.web.cost.SubmitCostEstimationScriptRequest
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class SubmitCostEstimationScriptService(
    private val costEstimationScriptRepository: CostEstimationScriptRepository,
    private val roomRepository: RoomRepository,
) {

    @Transactional
    @Throws(RoomNotFoundException::class)
    operator fun invoke(
        request: SubmitCostEstimationScriptRequest,
        roomId: Long,
    ): CostEstimationScript {
        request.validate()

        // An unknown room id raises RoomNotFoundException before anything is saved.
        val room = roomRepository.find(roomId) ?: throw RoomNotFoundException("Room not found with id = $roomId")

        return costEstimationScriptRepository.save(CostEstimationScript(request, room))
    }
}
