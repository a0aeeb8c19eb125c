/*
 * An announcement is a persisted text message tied to one room, which records when it was created,
 * when it was last changed and by whom. Setters are protected, so the text and audit fields change
 * only through the constructor or update.
 */
package com.brarorex.barista.domain.announcement

import com.brarorex.barista.domain.BaristaEntity
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.user.User
import jakarta.persistence.Entity
import jakarta.persistence.Lob
import jakarta.persistence.ManyToOne
import java.time.Instant

@Entity
class Announcement : BaristaEntity {

    @Lob
    lateinit var text: String
        protected set

    lateinit var created: Instant
        protected set

    var modified: Instant? = null
        protected set

    @ManyToOne
    lateinit var room: Room
        protected set

    @ManyToOne
    var modifiedBy: User? = null
        protected set

    constructor(text: String, room: Room) : super() {
        this.text = text
        this.created = Instant.now()
        // A never-edited announcement has modified equal to created rather than null, while
        // modifiedBy stays null until the first update.
        this.modified = this.created
        this.room = room
    }

    /**
     * JPA Requires a default constructor, but we do not need it ourselves.
     */
    @Deprecated(
        message = "No-arg constructor is hidden from direct usage",
        level = DeprecationLevel.HIDDEN,
    )
    constructor()

    /**
     * Replaces the text and stamps the current time and editor. The created time and room are left
     * unchanged.
     */
    fun update(text: String, modifiedBy: User) {
        this.text = text
        this.modified = Instant.now()
        this.modifiedBy = modifiedBy
    }

    override fun toString(): String =
        "Announcement(text=$text,roomId=${room.id},created=$created,modified=$modified,modifiedBy=$modifiedBy)"
}
