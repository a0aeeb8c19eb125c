/*
 * Builds the JSON representation of one email notification settings entity for the hypermedia API.
 * The constructor copies the entity's values once into private properties, and @JsonProperty makes
 * Jackson serialize them despite being private. The entity's type is exposed twice: as its name
 * and as its variables. Links are not set here; the RepresentationModel base holds those that the
 * assembler adds.
 */
package com.brarorex.barista.web.emailnotificationsettings.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationSettings
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

/**
 * Both single items and collections are named emailNotificationSettings when embedded in HAL
 * output.
 */
@Relation(value = "emailNotificationSettings", collectionRelation = "emailNotificationSettings")
class EmailNotificationSettingsResource(entity: EmailNotificationSettings) : RepresentationModel<EmailNotificationSettingsResource>() {

    @JsonProperty private val id = entity.id
    /**
     * Only the type's name is serialized, not the type object itself.
     */
    @JsonProperty private val type = entity.type.name
    @JsonProperty private val enabled = entity.enabled
    @JsonProperty private val subject = entity.subject
    @JsonProperty private val message = entity.message
    @JsonProperty private val actionLinkText = entity.actionLinkText
    @JsonProperty private val previousCommentsHeading = entity.previousCommentsHeading
    /**
     * Serialized alongside the other values so that clients see which variables this type offers.
     */
    @JsonProperty private val variables = entity.type.variables

    override fun toString(): String = MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("type", type)
            .add("enabled", enabled)
            .add("subject", subject)
            .add("message", message)
            .add("actionLinkText", actionLinkText)
            .add("previousCommentsHeading", previousCommentsHeading)
            .add("variables", variables)
            .toString()

}
