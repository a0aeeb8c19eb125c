/*
 * Persists email notification settings for one notification type: whether the type is enabled,
 * plus its editable subject, message, action link text and previous-comments heading. JPA creates
 * instances through the hidden no-arg constructor. Code creates them through the public
 * constructor, whose defaults copy the text from the EmailNotificationType. Ordering follows the
 * type's declaration order, so a sorted set lists settings in enum order.
 */
package com.brarorex.barista.domain.emailnotificationsettings

import com.google.common.base.MoreObjects
import jakarta.persistence.Basic
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Lob
import jakarta.persistence.TableGenerator

@Entity
@Suppress("LateinitUsage")
class EmailNotificationSettings : Comparable<EmailNotificationSettings> {
    /**
     * Ids come from the hibernate_sequences row keyed email_notification_id, starting at 1 and
     * reserving one value per insert because allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "email_notification_id")
    @TableGenerator(
        name = "email_notification_id",
        table = "hibernate_sequences",
        pkColumnName = "sequence_name",
        valueColumnName = "next_val",
        pkColumnValue = "email_notification_id",
        initialValue = 1,
        allocationSize = 1
    )
    /**
     * Holds 0 until a generated id is assigned.
     */
    var id = 0L

    @Enumerated(EnumType.STRING)
    lateinit var type: EmailNotificationType

    @Basic
    var enabled = false

    @Basic
    lateinit var subject: String

    @Lob
    lateinit var message: String

    @Basic
    var actionLinkText: String? = null

    @Basic
    var previousCommentsHeading: String? = null

    @Suppress("SpringJavaInjectionPointsAutowiringInspection")
    @Deprecated(
        message = "No-arg constructor is hidden from direct usage",
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Hidden from Kotlin callers; JPA uses this constructor and then fills the lateinit fields
     * itself.
     */
    constructor()

    /**
     * For example, EmailNotificationSettings(CUSTOMER_ORDER_SUBMITTED) is enabled and copies that
     * constant's subject, message and action link text; its previousCommentsHeading is null
     * because that type has none.
     */
    constructor(
        type: EmailNotificationType,
        enabled: Boolean = true,
        subject: String = type.subject,
        message: String = type.message,
        actionLinkText: String? = type.actionLinkText,
        previousCommentsHeading: String? = type.previousCommentHeading,
    ) : super() {
        this.type = type
        this.enabled = enabled
        this.subject = subject
        this.message = message
        this.actionLinkText = actionLinkText
        this.previousCommentsHeading = previousCommentsHeading
    }

    override fun compareTo(other: EmailNotificationSettings): Int {
        // Two settings of the same type compare as equal, so a sorted set ordered this way keeps
        // only one of them.
        return type.ordinal.compareTo(other.type.ordinal)
    }

    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("type", type)
            .add("enabled", enabled)
            .add("subject", subject)
            .add("message", message)
            .add("actionLinkText", actionLinkText)
            .add("previousCommentsHeading", previousCommentsHeading)
            .toString()
    }
}
