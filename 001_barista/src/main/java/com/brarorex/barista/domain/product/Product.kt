/*
 * A persistent product that belongs to a room and may be linked to a cost estimation script. It
 * stores its definition as raw JSON in the definition column and keeps a parsed ProductDefinition
 * alongside it. The parsed form is rebuilt by parseDefinition after JPA loads the entity, on
 * construction from a submit request and on every modify. The JSON and the parsed form stay in
 * step only through these paths. Most setters are protected, so callers change state through
 * modify and updateCostEstimationScript.
 */
package com.brarorex.barista.domain.product

import com.fasterxml.jackson.annotation.JsonCreator
import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.BaristaEntity
import com.brarorex.barista.domain.cost.CostEstimationScript
import com.brarorex.barista.domain.product.parser.ProductDefinitionParser
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.web.products.ModifyProductRequest
import com.brarorex.barista.web.products.SubmitProductRequest

import jakarta.persistence.Basic
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.ManyToOne
import jakarta.persistence.PostLoad

import kotlin.DeprecationLevel
import kotlin.jvm.JvmStatic

@Entity
class Product : BaristaEntity {
    @ManyToOne
    lateinit var room: Room
        protected set

    @ManyToOne
    var costEstimationScript: CostEstimationScript? = null
        protected set

    @Basic
    lateinit var name: String
        protected set

    @Basic
    var description: String? = null
        protected set

    @Basic
    var deleted: Boolean = false
        protected set

    @Column(name = "definition")
    var definitionJson: String? = null

    /**
     * This value is derived from definitionJson and is not stored. Because it is lateinit, reading
     * it before a constructor or parseDefinition has assigned it throws.
     */
    @Transient
    lateinit var definition: ProductDefinition
        protected set

    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor() : super()

    constructor(
        room: Room,
        costEstimationScript: CostEstimationScript? = null,
        name: String,
        description: String?,
        definitionJson: String? = null,
        definition: ProductDefinition? = null
    ) : super() {
        this.room = room
        this.costEstimationScript = costEstimationScript
        this.name = name
        this.description = description
        this.definitionJson = definitionJson
        // This constructor does not parse definitionJson. If definition is omitted it falls back
        // to a default ProductDefinition, even when JSON is supplied.
        this.definition = definition ?: ProductDefinition()
    }

    /**
     * The name is trimmed, so "  Poster " becomes "Poster". The JSON is then parsed, which
     * replaces the default definition set by the delegated constructor.
     */
    constructor(request: SubmitProductRequest, room: Room) : this(
        room = room,
        name = request.name.trim(),
        description = request.description,
        definitionJson = request.definition
    ) {
        parseDefinition()
    }

    @PostLoad
    private fun parseDefinition() {
        // Null JSON yields the defaults built through of(), such as DRAFT visibility and no image.
        definition = if (definitionJson != null) {
            ProductDefinitionParser().invoke(definitionJson!!)
        } else ProductDefinition.of()
    }

    fun updateCostEstimationScript(costEstimationScript: CostEstimationScript?) {
        this.costEstimationScript = costEstimationScript
    }

    /**
     * This replaces name, description and definition JSON wholesale, so a null request definition
     * resets the parsed definition to defaults. Room, script and deleted are left untouched.
     */
    fun modify(request: ModifyProductRequest) {
        this.name = request.name.trim()
        this.description = request.description
        this.definitionJson = request.definition

        parseDefinition()
    }

    /**
     * The output leaves out the room and the cost estimation script.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("name", name)
            .add("description", description)
            .add("definitionJson", definitionJson)
            .add("definition", definition)
            .add("deleted", deleted)
            .toString()
    }

    /**
     * The primary constructor keeps values exactly as given, while of() normalises them.
     */
    data class ProductDefinition(
        val name: String? = null,
        val image: String? = null,
        val productVisibility: ProductVisibility = ProductVisibility.DRAFT,
        val orderAttachments: OrderAttachments? = null,
        val attributes: ProductAttributes? = null,
        // Legacy field of product files; never read, so the product files migration drops it.
        val auditChangeLog: Any? = null
    ) {
        companion object {
            /**
             * The image is trimmed only at the end, and an empty result becomes null: "logo.png  "
             * becomes "logo.png", and "   " or null becomes null. allowPhysicalDocument is not
             * stored itself; it is only passed with orderAttachments to orderAttachments(...) to
             * produce the stored attachments.
             */
            @JvmStatic
            @JsonCreator
            fun of(
                name: String? = null,
                image: String? = null,
                productVisibility: ProductVisibility = ProductVisibility.DRAFT,
                allowPhysicalDocument: Boolean? = null,
                orderAttachments: OrderAttachments? = null,
                attributes: ProductAttributes? = null
            ) = ProductDefinition(
                name = name,
                image = image.orEmpty().trimEnd().takeIf(String::isNotEmpty),
                productVisibility = productVisibility,
                orderAttachments = orderAttachments(orderAttachments, allowPhysicalDocument),
                attributes = attributes
            )
        }
    }
}
