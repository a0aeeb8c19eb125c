/*
 * Turns a packaging definition into a HATEOAS model, labelled with the "packaging" relation, whose
 * JSON holds each option as a PackagingOptionResource.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects.toStringHelper
import com.brarorex.barista.domain.product.attributes.PackagingDefinition
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "packaging")
class PackagingResource(entity: PackagingDefinition) :
    RepresentationModel<PackagingResource>() {

  /**
   * Converted once at construction in the definition's order; an empty option list yields an empty
   * list.
   */
  @JsonProperty
  private val options: List<PackagingOptionResource> = entity.options.map {
    PackagingOptionResource(it)
  }

  override fun toString(): String {
    return toStringHelper(this)
        .add("options", options)
        .toString()
  }
}
