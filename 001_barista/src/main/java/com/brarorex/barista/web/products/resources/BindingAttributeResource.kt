/*
 * Converts a BindingAttributeDefinition into a serializable model with its name, description and
 * one BindingAttributeOptionResource per option, built eagerly in list order; @JsonProperty lets
 * Jackson write the private fields.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.BindingAttributeDefinition
import org.springframework.hateoas.RepresentationModel

class BindingAttributeResource(entity: BindingAttributeDefinition) : RepresentationModel<BindingAttributeResource>() {

    @JsonProperty
    private val name = entity.name

    @JsonProperty
    private val description = entity.description

    /**
     * map is called directly on the options, so an empty list yields an empty JSON array.
     */
    @JsonProperty
    private val options = entity.options.map { BindingAttributeOptionResource(it) }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("description", description)
                .add("options", options)
                .toString()
    }
}
