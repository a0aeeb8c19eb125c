/*
 * Builds the room list shown to a user and hides sandbox rooms from anyone without the OPERATOR
 * role. Each remaining room becomes a RoomOverview holding its published and draft product counts
 * and a flag for configuration import errors.
 */
package com.brarorex.barista.domain.room

import com.brarorex.barista.domain.deliveryoption.DeliveryOptionsImporter
import com.brarorex.barista.domain.orderstatus.OrderStatusImporter
import com.brarorex.barista.domain.product.ProductsPublishedService
import com.brarorex.barista.security.BaristaPrincipal
import org.springframework.stereotype.Service

@Service
class RoomsOverviewService(
        private val roomRepository: RoomRepository,
        private val roomDetailsRepository: RoomDetailsRepository,
        private val publishedProductsService: ProductsPublishedService,
        private val orderStatusImporter: OrderStatusImporter,
        private val deliveryOptionsImporter: DeliveryOptionsImporter) {


    fun roomsOverview(principal: BaristaPrincipal): List<RoomOverview> {
        // A room is dropped only when the principal lacks OPERATOR and the room is SANDBOX, so an
        // operator sees every room.
        return roomRepository
                .find()
                // Sandbox rooms are shown to operators only.
                .filter { !(!principal.isInRole("OPERATOR") && it.type == Room.Type.SANDBOX) }
                .map { roomOverview(it) }
    }

    private fun roomOverview(room: Room): RoomOverview {
        // The checks short-circuit, so once one source reports errors the later ones are not
        // asked.
        val hasConfigurationErrors = orderStatusImporter.hasImportErrors(room.id)
                || deliveryOptionsImporter.hasImportErrors(room.id)
                || roomDetailsRepository.hasImportErrors(room.id)
        val published = publishedProductsService.countPublished(room.id)
        val drafts = publishedProductsService.countDrafts(room.id)
        return RoomOverview(room, published, drafts, hasConfigurationErrors)
    }

}
