/*
 * Wraps a RoomOverview as a Spring HATEOAS model for the rooms API. Its fields are read from the
 * entity once, at construction. Jackson serializes them because of their @JsonProperty
 * annotations.
 */
package com.brarorex.barista.web.room.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.room.RoomOverview
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "room", collectionRelation = "rooms")
class RoomResource(
    entity: RoomOverview
) : RepresentationModel<RoomResource>() {
    @JsonProperty private val id: Long = entity.id
    @JsonProperty private val shortName: String = entity.shortName
    @JsonProperty private val name: String = entity.name
    @JsonProperty private val productsPublishedCount: Int = entity.productsPublishedCount
    @JsonProperty private val productsDraftCount: Int = entity.productsDraftCount
    @JsonProperty private val hasConfigurationErrors: Boolean = entity.hasConfigurationErrors
    @JsonProperty private val type: Room.Type = entity.type

    /**
     * Logs the same seven values as the JSON but not the links.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("shortName", shortName)
            .add("name", name)
            .add("productsPublishedCount", productsPublishedCount)
            .add("productsDraftCount", productsDraftCount)
            .add("hasConfigurationErrors", hasConfigurationErrors)
            .add("type", type)
            .toString()
    }
}
