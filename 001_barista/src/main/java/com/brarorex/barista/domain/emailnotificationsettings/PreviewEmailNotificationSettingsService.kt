/*
 * Builds a preview email for one settings record, using the edited text from a preview request and
 * fixed example order data. It loads the stored settings, overwrites their text fields with the
 * request's values, and looks up the room to get its name. It then passes the settings and an
 * example variable map to EmailRenderer. The previewer's name and optional email appear as the
 * operator who left the comments.
 */
package com.brarorex.barista.domain.emailnotificationsettings

import com.brarorex.barista.domain.comment.COMMENT_TIME_FORMAT
import com.brarorex.barista.domain.comment.CommentNotificationService
import com.brarorex.barista.domain.comment.gravatarHash
import com.brarorex.barista.domain.comment.localDateTime
import com.brarorex.barista.domain.emailnotification.EmailNotification
import com.brarorex.barista.domain.emailnotification.EmailRenderer
import com.brarorex.barista.domain.room.RoomRepository
import com.brarorex.barista.web.emailnotificationsettings.PreviewEmailNotificationSettingsController
import java.time.Instant
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import org.springframework.stereotype.Service

@Service
class PreviewEmailNotificationSettingsService(
    private val emailNotificationSettingsRepository: EmailNotificationSettingsRepository,
    private val roomRepository: RoomRepository,
    private val emailRenderer: EmailRenderer
) {
    @Throws(SettingsNotFound::class)
    fun process(
        id: Long,
        request: PreviewEmailNotificationSettingsController.PreviewRequest,
        previewedByName: String,
        previewedByEmail: String?
    ): EmailNotification {
        // The request's values are written onto the loaded entity object itself; type and enabled
        // keep their stored values.
        val settings = emailNotificationSettingsRepository.findById(id)
            .orElseThrow { SettingsNotFound() }
            .apply {
                subject = request.subject
                message = request.message
                actionLinkText = request.actionLinkText
                previousCommentsHeading = request.previousCommentsHeading
            }
        val room = roomRepository.find(settings)
        // Keys match the names in EmailNotificationType.variables, plus homeLink, orderLink,
        // previousComments and commentedByGravatar. The current comment is timestamped now with
        // COMMENT_TIME_FORMAT, and the previous comments 24 and 25 hours ago, listed newest first.
        // When previewedByEmail is null, both gravatar values are null.
        val data = mapOf(
            "customerName" to "John",
            "roomName" to room.name,
            "productName" to "Booklet",
            "homeLink" to "#preview",
            "orderLink" to "#preview",
            "comment" to CommentNotificationService.CommentData(
                "All done, we'll start printing today and you'll receive your order by the due date.",
                LocalDateTime.now().format(COMMENT_TIME_FORMAT),
                previewedByName
            ),
            "previousComments" to listOf(
                CommentNotificationService.CommentData(
                    "No problem at all, please go ahead!",
                    localDateTime(Instant.now().minus(24, ChronoUnit.HOURS)),
                    "John"
                ),
                CommentNotificationService.CommentData(
                    "Hi John, the logo in your booklet is low quality. Any problem if I update it?",
                    localDateTime(Instant.now().minus(25, ChronoUnit.HOURS)),
                    previewedByName,
                    previewedByEmail?.let { gravatarHash(it) }
                )
            ),
            "commentedByGravatar" to previewedByEmail?.let { gravatarHash(it) }
        )
        // The renderer receives the settings with the request's text, not the stored text.
        return emailRenderer.render(settings, data)
    }

    /**
     * Raised when no settings record has the given id.
     */
    class SettingsNotFound : Exception()
}
