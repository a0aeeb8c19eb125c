/*
 * Spring bean that converts Announcement entities into AnnouncementResource models whose links
 * point at AnnouncementsController.
 */
package com.brarorex.barista.web.announcements

import com.brarorex.barista.domain.announcement.Announcement
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport
import org.springframework.stereotype.Component

@Component
class AnnouncementResourceAssembler :
        RepresentationModelAssemblerSupport<Announcement, AnnouncementResource>(
                AnnouncementsController::class.java, AnnouncementResource::class.java) {

  /**
   * Builds the model through instantiateModel and adds a self link from the controller's mapping
   * and the announcement id, passing the room id as an extra link parameter.
   */
  override fun toModel(entity: Announcement) =
      createModelWithId(entity.id, entity, entity.room.id)

  override fun instantiateModel(entity: Announcement) = AnnouncementResource(entity)
}
