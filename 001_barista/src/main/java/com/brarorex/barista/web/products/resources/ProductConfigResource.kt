/*
 * Exposes a product's id, name, description and stored definition JSON as a HATEOAS model under
 * the product/products relations, with the definition left as raw text.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects.toStringHelper
import com.brarorex.barista.domain.product.Product
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "product", collectionRelation = "products")
class ProductConfigResource(entity: Product) : RepresentationModel<ProductConfigResource>() {

  @JsonProperty private val id = entity.id

  @JsonProperty private val name: String = entity.name

  @JsonProperty private val description: String? = entity.description

  /**
   * Sent as the unparsed string, whereas ProductResource reads the parsed entity.definition and
   * converts the description to HTML.
   */
  @JsonProperty private val definition: String? = entity.definitionJson

  override fun toString(): String {
    return toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("description", description)
        .add("definition", definition)
        .toString()
  }
}
