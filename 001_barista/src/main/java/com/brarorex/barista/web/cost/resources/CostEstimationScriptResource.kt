/*
 * Wraps a CostEstimationScript as a HATEOAS representation. Its id, name, content, description and
 * last-modified time are read from the entity once, when the resource is built. Jackson serializes
 * them next to the links that RepresentationModel holds.
 */
package com.brarorex.barista.web.cost.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.cost.CostEstimationScript
import java.time.Instant
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

/**
 * Sets the JSON key used under _embedded for a single script and the key used for a list of
 * scripts.
 */
@Relation(value = "costEstimationScript", collectionRelation = "costEstimationScripts")
class CostEstimationScriptResource(entity: CostEstimationScript) : RepresentationModel<CostEstimationScriptResource>() {

  @JsonProperty
  private val id = entity.id

  @JsonProperty
  private val name: String = entity.name

  @JsonProperty
  private val content: String = entity.content

  @JsonProperty
  private val description: String? = entity.description

  @JsonProperty
  private val lastModified: Instant = entity.lastModified

  /**
   * Prints the full script content, so the output grows with the script body.
   */
  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
      .add("id", id)
      .add("name", name)
      .add("content", content)
      .add("description", description)
      .add("lastModified", lastModified)
      .toString()
  }
}
