/*
 * A named, room-owned script with content and a modification time. Its properties can be set only
 * through the constructors, subclasses, or modify from a request.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.BaristaEntity
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.web.cost.ModifyCostEstimationScriptRequest
import com.brarorex.barista.web.cost.SubmitCostEstimationScriptRequest
import jakarta.persistence.Basic
import jakarta.persistence.Entity
import jakarta.persistence.ManyToOne
import java.time.Instant

@Entity
class CostEstimationScript(
    name: String,
    content: String,
    description: String? = null,
    lastModified: Instant = Instant.now(),
    room: Room
) : BaristaEntity() {
    @Basic
    var name: String = name
        protected set

    @Basic
    var content: String = content
        protected set

    @Basic
    var description: String? = description
        protected set

    @Basic
    var lastModified: Instant = lastModified
        protected set

    @ManyToOne
    var room: Room = room
        protected set

    /**
     * Applies only the request fields that are non-null, so a null leaves the old value. Because
     * nulls are skipped, the description cannot be cleared this way.
     */
    fun modify(request: ModifyCostEstimationScriptRequest) {
        request.content?.let { this.content = it }
        request.description?.let { this.description = it }
        request.name?.let { this.name = it }
        // Always updated, even when the request changes no field.
        this.lastModified = Instant.now()
    }

    /**
     * Takes name, content and description from a submit request. lastModified defaults to the
     * current instant.
     */
    constructor(request: SubmitCostEstimationScriptRequest, room: Room) : this(
        request.name,
        request.content,
        request.description,
        room = room
    )
}
