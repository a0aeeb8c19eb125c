/*
 * Wraps a BackCoverDefinition, converting each of its options into a BackCoverOptionResource when
 * constructed, so the option list and its image URLs are fixed at creation.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.BackCoverDefinition
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

/**
 * Names the relation backCover when this model is embedded.
 */
@Relation(value = "backCover")
class BackCoverResource(entity: BackCoverDefinition) : RepresentationModel<BackCoverResource>() {

    @JsonProperty
    private val options = entity.options.map { BackCoverOptionResource(it) }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).add("options", options).toString()
    }
}
