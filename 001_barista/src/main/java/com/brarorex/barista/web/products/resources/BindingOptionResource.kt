/*
 * Represents one BindingOption as a HATEOAS model, nesting its sub-attributes so a client gets the
 * whole binding tree (option, attributes, attribute options) from one object.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.BindingOption
import com.brarorex.barista.web.products.ProductsImagesController
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder

class BindingOptionResource(entity: BindingOption) : RepresentationModel<BindingOptionResource>() {

    @JsonProperty
    private val name = entity.name

    @JsonProperty
    private val description = entity.description

    /**
     * Null image stays null; otherwise it becomes a link under the product images controller.
     */
    @JsonProperty
    private val image = entity.image?.let {
        WebMvcLinkBuilder.linkTo(ProductsImagesController::class.java)
                .slash(it)
                .toString()
    }

    /**
     * Stays null when the option has no attributes, so the JSON shows null rather than an empty
     * array; each attribute becomes a BindingAttributeResource.
     */
    @JsonProperty
    private val subAttributes = entity.attributes?.map { BindingAttributeResource(it) }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("image", image)
                .add("description", description)
                .add("subAttributes", subAttributes)
                .toString()
    }
}
