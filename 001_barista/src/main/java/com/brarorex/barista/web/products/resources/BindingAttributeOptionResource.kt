/*
 * Exposes a BindingAttributeOption as a HATEOAS model: name and description pass through
 * unchanged, while the image reference is turned into a link under the product images controller.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.BindingAttributeOption
import com.brarorex.barista.web.products.ProductsImagesController
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder

class BindingAttributeOptionResource(entity: BindingAttributeOption) : RepresentationModel<BindingAttributeOptionResource>() {

    @JsonProperty
    private val name = entity.name

    /**
     * linkTo reads the controller's class-level mapping in the current request context; a null
     * image skips link building and serializes as null.
     */
    @JsonProperty
    private val image = entity.image?.let {
        WebMvcLinkBuilder.linkTo(ProductsImagesController::class.java)
                .slash(it)
                .toString()
    }

    @JsonProperty
    private val description = entity.description

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("image", image)
                .add("description", description)
                .toString()
    }
}
