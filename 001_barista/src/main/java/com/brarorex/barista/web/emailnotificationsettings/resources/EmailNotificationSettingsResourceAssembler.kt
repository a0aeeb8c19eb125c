/*
 * Turns email notification settings entities into resources that carry a self link. The assembler
 * base class calls instantiateModel and then attaches the link, so toModel only supplies the id.
 */
package com.brarorex.barista.web.emailnotificationsettings.resources

import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationSettings
import com.brarorex.barista.web.room.RoomsController
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport

/**
 * Self links are built from RoomsController's request mapping, not a settings controller.
 */
class EmailNotificationSettingsResourceAssembler : RepresentationModelAssemblerSupport<EmailNotificationSettings, EmailNotificationSettingsResource>(RoomsController::class.java, EmailNotificationSettingsResource::class.java) {

    /**
     * createModelWithId calls instantiateModel, then appends entity.id to RoomsController's base
     * path as the self link.
     */
    override fun toModel(entity: EmailNotificationSettings): EmailNotificationSettingsResource =
            createModelWithId(entity.id, entity)

    override fun instantiateModel(entity: EmailNotificationSettings): EmailNotificationSettingsResource =
            EmailNotificationSettingsResource(entity)

}
