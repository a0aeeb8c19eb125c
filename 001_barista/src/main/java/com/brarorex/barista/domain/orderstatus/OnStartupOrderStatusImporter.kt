/*
 * Runs the workflow status import once for every room when this bean is constructed, so stored
 * statuses follow each room's configuration file from startup.
 */
package com.brarorex.barista.domain.orderstatus

import com.brarorex.barista.domain.room.RoomRepository
import jakarta.annotation.PostConstruct
import org.springframework.stereotype.Component

@Component
class OnStartupOrderStatusImporter(
    private val roomRepository: RoomRepository,
    private val orderStatusImporter: OrderStatusImporter
) {

    @PostConstruct
    fun importAll() {
        roomRepository.find().forEach {
            orderStatusImporter.importFor(it)
        }
    }
}
