/*
 * Wraps a FrontCoverDefinition, converting each option into a FrontCoverOptionResource when the
 * object is built, in the entity's option order.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.FrontCoverDefinition
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

/**
 * Relation name frontCover applies when this model is embedded.
 */
@Relation(value = "frontCover")
class FrontCoverResource(entity: FrontCoverDefinition) : RepresentationModel<FrontCoverResource>() {

    @JsonProperty
    private val options = entity.options.map { FrontCoverOptionResource(it) }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).add("options", options).toString()
    }
}
