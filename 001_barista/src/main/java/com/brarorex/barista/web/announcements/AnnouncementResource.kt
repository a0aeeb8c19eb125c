/*
 * Turns an Announcement into a HATEOAS model for JSON output, copying its id, text, modification
 * time and editor at construction, so later entity changes are not reflected. Fields are private
 * but marked @JsonProperty so Jackson still writes them, and the relation names set the keys for
 * single and collection output.
 */
package com.brarorex.barista.web.announcements

import com.fasterxml.jackson.annotation.JsonProperty
import com.brarorex.barista.domain.announcement.Announcement
import com.brarorex.barista.domain.user.User
import java.time.Instant
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "announcement", collectionRelation = "announcements")
class AnnouncementResource(entity: Announcement) : RepresentationModel<AnnouncementResource>() {

  @JsonProperty
  private val id: Long = entity.id

  @JsonProperty
  private val text = entity.text

  @JsonProperty
  private val modified: Instant? = entity.modified

  /**
   * Null when the entity has no modifier; otherwise only the user's name, full name and email are
   * exposed.
   */
  @JsonProperty
  private val modifiedBy = entity.modifiedBy?.let(::ModifiedBy)

  override fun toString() =
      "AnnouncementResource(id=$id,text=$text,modified=$modified,modifiedBy=$modifiedBy)"

  class ModifiedBy(user: User) {

    @JsonProperty
    private val name: String = user.name

    @JsonProperty
    private val fullName: String? = user.fullName

    @JsonProperty
    private val email: String? = user.email

    override fun toString() = "ModifiedBy(name='$name',fullName='$fullName',email='$email')"
  }
}
