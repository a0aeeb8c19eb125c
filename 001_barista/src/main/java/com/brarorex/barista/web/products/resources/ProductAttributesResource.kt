/*
 * Builds the client-facing view of a product's attributes from the domain ProductAttributes and
 * the caller's principal. Plain definitions are held as the domain objects themselves. Option
 * lists, covers, binding, packaging and custom definitions are wrapped in their own resource
 * types, each created only when the attribute is present. All values are fixed at construction,
 * and the principal is read only to decide whether operator-only custom fields are included.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects.toStringHelper
import com.brarorex.barista.domain.product.ProductAttributes
import com.brarorex.barista.domain.product.attributes.ProofRequiredDefinition
import com.brarorex.barista.domain.product.attributes.MaterialDefinition
import com.brarorex.barista.domain.product.attributes.DueDefinition
import com.brarorex.barista.domain.product.attributes.CopiesDefinition
import com.brarorex.barista.domain.product.attributes.ColorDefinition
import com.brarorex.barista.domain.product.attributes.PrintOnBothSidesDefinition
import com.brarorex.barista.domain.product.attributes.PaperStockDefinition
import com.brarorex.barista.security.BaristaPrincipal
import org.springframework.hateoas.RepresentationModel

class ProductAttributesResource(
    attributes: ProductAttributes,
    principal: BaristaPrincipal
) : RepresentationModel<ProductAttributesResource>() {

  /**
   * These fields hold a reference to the domain definition rather than a copy, so serialization
   * shows that object's state at the time it is written.
   */
  @JsonProperty
  private val due: DueDefinition? = attributes.due

  @JsonProperty
  private val copies: CopiesDefinition? = attributes.copies

  @JsonProperty
  private val color: ColorDefinition? = attributes.color

  @JsonProperty
  private val printOnBothSides: PrintOnBothSidesDefinition? = attributes.printOnBothSides

  @JsonProperty
  private val paperStock: PaperStockDefinition? = attributes.paperStock

  /**
   * Collating, cutting, hole punching, folding and laminating all use SimpleOptionsResource, so
   * their option images are rendered as links in the same way.
   */
  @JsonProperty
  private val collating: SimpleOptionsResource? = attributes.collating?.let {
    SimpleOptionsResource(it)
  }

  @JsonProperty
  private val frontCover: FrontCoverResource? = attributes.frontCover?.let {
    FrontCoverResource(it)
  }

  @JsonProperty
  private val backCover: BackCoverResource? = attributes.backCover?.let {
    BackCoverResource(it)
  }

  @JsonProperty
  private val binding: BindingResource? = attributes.binding?.let {
    BindingResource(it)
  }

  @JsonProperty
  private val cutting: SimpleOptionsResource? = attributes.cutting?.let {
    SimpleOptionsResource(it)
  }

  @JsonProperty
  private val holePunching: SimpleOptionsResource? = attributes.holePunching?.let {
    SimpleOptionsResource(it)
  }

  @JsonProperty
  private val folding: SimpleOptionsResource? = attributes.folding?.let {
    SimpleOptionsResource(it)
  }

  @JsonProperty
  private val packaging: PackagingResource? = attributes.packaging?.let {
    PackagingResource(it)
  }

  @JsonProperty
  private val laminating: SimpleOptionsResource? = attributes.laminating?.let {
    SimpleOptionsResource(it)
  }

  @JsonProperty
  private val proofRequired: ProofRequiredDefinition? = attributes.proofRequired

  @JsonProperty
  private val material: MaterialDefinition? = attributes.material

  /**
   * Unlike customOperatorOnly, the general custom definition goes to every caller whenever it is
   * present.
   */
  @JsonProperty
  private val custom: CustomDefinitionResource? = attributes.custom?.let {
    CustomDefinitionResource(it)
  }

  /**
   * Set through a member function during construction. This works because the function reads only
   * its parameters and no other fields, which may still be unset at that point.
   */
  @JsonProperty
  private val customOperatorOnly: CustomDefinitionResource? = customOperatorOnly(attributes, principal)

  override fun toString(): String {
    return toStringHelper(this)
        .add("due", due)
        .add("copies", copies)
        .add("color", color)
        .add("printOnBothSides", printOnBothSides)
        .add("paperStock", paperStock)
        .add("collating", collating)
        .add("frontCover", frontCover)
        .add("backCover", backCover)
        .add("binding", binding)
        .add("cutting", cutting)
        .add("holePunching", holePunching)
        .add("folding", folding)
        .add("packaging", packaging)
        .add("laminating", laminating)
        .add("proofRequired", proofRequired)
        .add("material", material)
        .add("custom", custom)
        .add("customOperatorOnly", customOperatorOnly)
        .toString()
  }

  // Operator-only custom fields are exposed to operators only.
  private fun customOperatorOnly(
      attributes: ProductAttributes,
      principal: BaristaPrincipal
  ): CustomDefinitionResource? {
    // A principal without the OPERATOR role gets null even when the product defines operator-only
    // fields, and an operator also gets null when no such definition exists.
    return if (principal.isInRole("OPERATOR")) {
      attributes.customOperatorOnly?.let {
        CustomDefinitionResource(it)
      }
    } else {
      null
    }
  }
}
