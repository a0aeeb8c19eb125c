/*
 * Builds the caller-specific view of a product: its description rendered to HTML, visibility and
 * attachment settings from the parsed definition, attributes filtered for the principal, and a
 * summary of any cost estimation script. It shares the product/products relation names with
 * ProductConfigResource, which exposes the raw definition instead.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects.toStringHelper
import com.brarorex.barista.domain.product.OrderAttachments
import com.brarorex.barista.domain.product.Product
import com.brarorex.barista.domain.product.ProductVisibility
import com.brarorex.barista.domain.product.parser.MarkdownConverter
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.cost.resources.CostEstimationScriptSummaryResource
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "product", collectionRelation = "products")
class ProductResource(entity: Product, principal: BaristaPrincipal) :
    RepresentationModel<ProductResource>() {

  @JsonProperty private val id = entity.id

  @JsonProperty private val name: String = entity.name

  /**
   * A new MarkdownConverter is created for each resource, and a null description stays null rather
   * than becoming empty HTML.
   */
  @JsonProperty
  private val description: String? = entity.description?.let { MarkdownConverter().toHtml(it) }

  @JsonProperty private val productVisibility: ProductVisibility = entity.definition.productVisibility

  @JsonProperty private val orderAttachments: OrderAttachments? = entity.definition.orderAttachments

  /**
   * The principal is passed down so ProductAttributesResource can drop operator-only custom fields
   * for non-operators; when the definition has no attributes, this field is null.
   */
  @JsonProperty
  private val attributes: ProductAttributesResource? = entity.definition.attributes?.let {
    ProductAttributesResource(it, principal)
  }

  @JsonProperty
  private val costEstimationScript: CostEstimationScriptSummaryResource? = entity.costEstimationScript?.let {
    CostEstimationScriptSummaryResource(it)
  }

  override fun toString(): String {
    return toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("description", description)
        .add("productVisibility", productVisibility)
        .add("orderAttachments", orderAttachments)
        .add("attributes", attributes)
        .add("costEstimationScript", costEstimationScript)
        .toString()
  }
}
