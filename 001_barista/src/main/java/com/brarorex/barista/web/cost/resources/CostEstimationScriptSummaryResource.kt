/*
 * A lighter representation of a CostEstimationScript for listings. It carries id, name,
 * description and last-modified time but leaves out the script content. It uses the same relation
 * names as the full resource, so both appear under the same _embedded keys.
 */
package com.brarorex.barista.web.cost.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.cost.CostEstimationScript
import java.time.Instant
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "costEstimationScript", collectionRelation = "costEstimationScripts")
class CostEstimationScriptSummaryResource(entity: CostEstimationScript) : RepresentationModel<CostEstimationScriptSummaryResource>() {

  @JsonProperty
  private val id = entity.id

  @JsonProperty
  private val name: String = entity.name

  @JsonProperty
  private val description: String? = entity.description

  @JsonProperty
  private val lastModified: Instant = entity.lastModified

  /**
   * Lists the same four fields that are serialized, and leaves content out like the class does.
   */
  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
      .add("id", id)
      .add("name", name)
      .add("description", description)
      .add("lastModified", lastModified)
      .toString()
  }
}
