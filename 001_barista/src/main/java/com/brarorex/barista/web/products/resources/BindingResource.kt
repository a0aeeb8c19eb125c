/*
 * Top-level binding model: maps every option of a BindingDefinition to a BindingOptionResource at
 * construction, which in turn builds the nested attribute resources.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.BindingDefinition
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

/**
 * Relation name binding is used when this model is embedded.
 */
@Relation(value = "binding")
class BindingResource(entity: BindingDefinition) : RepresentationModel<BindingResource>() {

    @JsonProperty
    private val options = entity.options.map { BindingOptionResource(it) }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this).add("options", options).toString()
    }
}
