/*
 * Turns a BackCoverOption into a JSON-ready HATEOAS model, copying name and description and
 * converting the image reference into a URL under the product images controller.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.BackCoverOption
import com.brarorex.barista.web.products.ProductsImagesController
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder

class BackCoverOptionResource(entity: BackCoverOption) : RepresentationModel<BackCoverOptionResource>() {

    @JsonProperty
    private val name = entity.name

    @JsonProperty
    private val description = entity.description

    /**
     * Stays null when the option has no image; otherwise the value is appended as one path
     * segment, so cover.png becomes the images controller base followed by /cover.png.
     */
    @JsonProperty
    private val image = entity.image?.let {
        WebMvcLinkBuilder.linkTo(ProductsImagesController::class.java)
                .slash(it)
                .toString()
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("description", description)
                .add("image", image)
                .toString()
    }
}
