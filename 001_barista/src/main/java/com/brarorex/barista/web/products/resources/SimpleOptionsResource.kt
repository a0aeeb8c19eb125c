/*
 * Wraps a list of simple options as a HATEOAS model, turning each SimpleOption into a
 * SimpleOptionResource so that images become links.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects.toStringHelper
import com.brarorex.barista.domain.product.attributes.SimpleOptionsDefinition
import org.springframework.hateoas.RepresentationModel

class SimpleOptionsResource(entity: SimpleOptionsDefinition) :
    RepresentationModel<SimpleOptionsResource>() {

  /**
   * Order follows the definition's options, and an empty list serializes as an empty array.
   */
  @JsonProperty
  private val options: List<SimpleOptionResource> = entity.options.map {
    SimpleOptionResource(it)
  }

  override fun toString(): String {
    return toStringHelper(this)
        .add("options", options)
        .toString()
  }

}
