/*
 * Presents one selectable option with its name and description and, when an image is set, a URL to
 * that image under ProductsImagesController.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects.toStringHelper
import com.brarorex.barista.domain.product.attributes.SimpleOption
import com.brarorex.barista.web.products.ProductsImagesController
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo

class SimpleOptionResource(entity: SimpleOption) :
    RepresentationModel<SimpleOptionResource>() {

  @JsonProperty
  private val name = entity.name

  @JsonProperty
  private val description = entity.description

  // Image names are exposed as links to the product images controller.
  @JsonProperty
  private val image = entity.image?.let {
    // linkTo starts from the controller's class-level mapping and slash appends the image name as
    // a path segment, so image "x.png" becomes that base followed by "/x.png".
    linkTo(ProductsImagesController::class.java).slash(it).toString()
  }

  override fun toString(): String {
    return toStringHelper(this)
        .add("name", name)
        .add("description", description)
        .add("image", image)
        .toString()
  }

}
