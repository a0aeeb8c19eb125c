/*
 * A user found on the print-management server, as the operator's user search returns it.
 */
package com.brarorex.barista.web.users

import com.fasterxml.jackson.annotation.JsonProperty
import com.brarorex.barista.integration.PapercutUser
import org.springframework.hateoas.RepresentationModel
import org.springframework.hateoas.server.core.Relation

@Relation(value = "user", collectionRelation = "users")
class PapercutUserResource(entity: PapercutUser) : RepresentationModel<PapercutUserResource>() {
    @JsonProperty
    private val id = entity.id

    @JsonProperty
    private val username = entity.username

    @JsonProperty
    private val fullName = entity.fullName

    @JsonProperty
    private val email = entity.email
}
