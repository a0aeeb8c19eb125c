/*
 * JPA entity for a room. A room starts as a SANDBOX with one notification setting per type, is
 * published or reverted through updateType, and is soft-deleted through delete. Setters are
 * protected, so state changes go through these methods, which also stamp lastPublishedOn and
 * deletedOn. The short name is derived from the generated id.
 */
package com.brarorex.barista.domain.room

import com.google.common.base.MoreObjects
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationSettings
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationType
import jakarta.persistence.Basic
import jakarta.persistence.CascadeType
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToMany
import jakarta.persistence.TableGenerator
import java.time.Instant
import java.util.SortedSet
import kotlin.DeprecationLevel

@Entity
open class Room {

    enum class Type {
        SANDBOX,
        PUBLISHED_PRINT_ROOM,
        PUBLISHED_FAB_LAB,
        PUBLISHED_MINI_ROOM,
    }

    /**
     * Ids come from a row in hibernate_sequences; with allocationSize 1, each new room reads and
     * bumps that row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "roomId")
    @TableGenerator(
        name = "roomId",
        table = "hibernate_sequences",
        pkColumnName = "sequence_name",
        valueColumnName = "next_val",
        pkColumnValue = "room_id",
        allocationSize = 1
    )
    open var id: Long = 0
        protected set

    @Basic
    open lateinit var name: String
        protected set

    @Basic
    open var deleted: Boolean = false
        protected set

    @Enumerated(EnumType.STRING)
    open lateinit var type: Type
        protected set

    @Basic
    open lateinit var createdOn: Instant
        protected set

    @Basic
    open var lastPublishedOn: Instant? = null
        protected set

    @Basic
    open var deletedOn: Instant? = null
        protected set

    /**
     * Settings are loaded with the room and saved or removed with it; a setting dropped from the
     * set is deleted.
     */
    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "room_id", updatable = false, nullable = false)
    open lateinit var emailNotificationSettings: SortedSet<EmailNotificationSettings>

    @Transient
    open var shortName: String = ""
        get() {
            // Before persistence id is 0, giving an empty name. Id 7 gives room-07 and id 123
            // gives room-123, since %02d only pads to two digits.
            if (id == 0L) {
                return ""
            }
            return String.format("room-%02d", id)
        }
        protected set

    constructor(roomSubmitRequest: RoomSubmitRequest) {
        name = roomSubmitRequest.name
        type = Type.SANDBOX
        createdOn = Instant.now()
        // toSortedSet orders the settings by their own comparison, one for each
        // EmailNotificationType entry.
        emailNotificationSettings =
            EmailNotificationType
                .entries
                .map { EmailNotificationSettings(it) }
                .toSortedSet()
    }

    /**
     * Kept for JPA's reflective instantiation and hidden from Kotlin callers; it leaves the
     * lateinit fields unset.
     */
    @Deprecated("No-arg constructor is hidden from direct usage", level = DeprecationLevel.HIDDEN)
    constructor()

    open fun delete() {
        // Deleting twice keeps the first deletedOn.
        if (deleted) {
            return
        }

        deleted = true
        deletedOn = Instant.now()
    }

    open fun updateType(type: Type) {
        // lastPublishedOn is stamped only when leaving SANDBOX; returning to SANDBOX keeps the
        // earlier stamp.
        if (this.type == Type.SANDBOX && type != Type.SANDBOX) {
            this.lastPublishedOn = Instant.now()
        }
        this.type = type
    }

    open fun updateName(name: String) {
        this.name = name
    }

    open fun notificationSettings(type: EmailNotificationType): EmailNotificationSettings {
        // Throws NoSuchElementException if the set holds no setting of that type.
        return emailNotificationSettings.first { it.type == type }
    }

    override fun toString(): String {
        return MoreObjects
            .toStringHelper(this)
            .add("id", id)
            .add("shortName", shortName)
            .add("name", name)
            .add("deleted", deleted)
            .add("type", type)
            .add("createdOn", createdOn)
            .add("lastPublishedOn", lastPublishedOn)
            .add("deletedOn", deletedOn)
            .toString()
    }
}
