/*
 * Turns RoomOverview entities into RoomResource models whose self link is RoomsController's
 * mapping followed by the room id.
 */
package com.brarorex.barista.web.room.resources

import com.brarorex.barista.domain.room.RoomOverview
import com.brarorex.barista.web.room.RoomsController
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport

class RoomResourceAssembler :
    RepresentationModelAssemblerSupport<RoomOverview, RoomResource>(RoomsController::class.java, RoomResource::class.java) {

    override fun toModel(entity: RoomOverview): RoomResource {
        // createModelWithId calls instantiateModel, then adds the self link built from entity.id.
        return createModelWithId(entity.id, entity)
    }

    override fun instantiateModel(entity: RoomOverview): RoomResource {
        return RoomResource(entity)
    }
}
