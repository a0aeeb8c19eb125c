/*
 * Wraps a JobFile as a HATEOAS representation model. Its properties are read once from the entity
 * at construction and serialized through @JsonProperty. They are joined by a downloadUrl the
 * caller supplies and by any links added to the model afterwards.
 */
package com.brarorex.barista.web.jobfiles.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.jobfile.JobFile
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

/**
 * Names the relation used when these resources are embedded: jobFile for a single one and jobFiles
 * for a collection.
 */
@Relation(value = "jobFile", collectionRelation = "jobFiles")
class JobFileResource(
  entity: JobFile,
  downloadUrl: String
) : RepresentationModel<JobFileResource>() {
  @JsonProperty
  val id: Long = entity.id

  @JsonProperty
  val name = entity.name

  @JsonProperty
  val size = entity.size

  @JsonProperty
  val uploadedOn = entity.uploadedOn

  @JsonProperty
  val uploadedBy = entity.uploadedBy

  @JsonProperty
  val deleted = entity.deleted

  @JsonProperty
  val deletedOn = entity.deletedOn

  @JsonProperty
  val deletedBy = entity.deletedBy

  @JsonProperty
  val pageAnalysis = entity.pageAnalysis

  @JsonProperty
  val downloadUrl: String = downloadUrl

  /**
   * Lists only the data fields, so links held by the base model do not appear.
   */
  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
      .add("id", id)
      .add("name", name)
      .add("size", size)
      .add("uploadedOn", uploadedOn)
      .add("uploadedBy", uploadedBy)
      .add("deleted", deleted)
      .add("deletedOn", deletedOn)
      .add("deletedBy", deletedBy)
      .add("pageAnalysis", pageAnalysis)
      .add("downloadUrl", downloadUrl)
      .toString()
  }
}
