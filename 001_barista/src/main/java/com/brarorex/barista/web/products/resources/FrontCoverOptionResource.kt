/*
 * Maps a FrontCoverOption to a HATEOAS model with name, description, an image URL under the
 * product images controller, and whether the cover is printable.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.FrontCoverOption
import com.brarorex.barista.web.products.ProductsImagesController
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder

class FrontCoverOptionResource(entity: FrontCoverOption) : RepresentationModel<FrontCoverOptionResource>() {

    @JsonProperty
    private val name = entity.name

    @JsonProperty
    private val description = entity.description

    /**
     * Only built when an image is set; the value is appended as one path segment to the
     * controller's mapping.
     */
    @JsonProperty
    private val image = entity.image?.let {
        WebMvcLinkBuilder.linkTo(ProductsImagesController::class.java)
                .slash(it)
                .toString()
    }

    /**
     * Serialized as printable, taken from the entity's isPrintable.
     */
    @JsonProperty
    private val printable = entity.isPrintable

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("description", description)
                .add("image", image)
                .add("printable", printable)
                .toString()
    }
}
