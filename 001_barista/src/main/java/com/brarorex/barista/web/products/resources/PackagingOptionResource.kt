/*
 * Exposes a PackagingOption as a HATEOAS model: name and description copied, image turned into a
 * URL under the product images controller, and the items-per-set display flag.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.PackagingOption
import com.brarorex.barista.web.products.ProductsImagesController
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder

class PackagingOptionResource(entity: PackagingOption) : RepresentationModel<PackagingOptionResource>() {

    @JsonProperty
    private val name = entity.name

    @JsonProperty
    private val description = entity.description

    /**
     * Null image stays null; otherwise linkTo uses the current request to build an absolute link
     * ending in the image value.
     */
    @JsonProperty
    private val image = entity.image?.let {
        WebMvcLinkBuilder.linkTo(ProductsImagesController::class.java)
                .slash(it)
                .toString()
    }

    /**
     * JSON key is showItemsPerSet, read from the entity's isShowItemsPerSet.
     */
    @JsonProperty
    private val showItemsPerSet = entity.isShowItemsPerSet

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("description", description)
                .add("image", image)
                .add("showItemsPerSet", showItemsPerSet)
                .toString()
    }
}
