/*
 * Describes a CustomDefinition for JSON: its name plus a list of field descriptions, each built by
 * the nested FieldDefinitionResource. Neither class extends RepresentationModel, so they carry no
 * links.
 */
package com.brarorex.barista.web.products.resources

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.product.attributes.CustomDefinition

class CustomDefinitionResource(entity: CustomDefinition) {

    @JsonProperty
    private val name = entity.name

    @JsonProperty
    private val fields = entity.fields.map { FieldDefinitionResource(it) }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("fields", fields)
                .toString()
    }

    /**
     * Copies a field's name and required flag; options are wrapped one by one in
     * SimpleOptionResource.
     */
    class FieldDefinitionResource(entity: CustomDefinition.FieldDefinition) {

        @JsonProperty
        private val name = entity.name

        @JsonProperty
        private val required = entity.required

        /**
         * Null when the entity's options are null, so the JSON shows null rather than an empty
         * list.
         */
        @JsonProperty
        private val options = entity.options?.map { SimpleOptionResource(it) }

        override fun toString(): String {
            return MoreObjects.toStringHelper(this)
                    .add("name", name)
                    .add("required", required)
                    .add("options", options)
                    .toString()
        }
    }

}
