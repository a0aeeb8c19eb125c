/*
 * Emails an order's customer when an operator posts an external comment, then records the send
 * outcome on that comment. The async method loads up to three earlier comments of the same kind on
 * the order. It builds template data with links and gravatar hashes, and hands that data to the
 * email sender with the room's settings for this notification type. The returned status is written
 * both to the in-memory comment and through a targeted update query.
 */
package com.brarorex.barista.domain.comment

import com.brarorex.barista.domain.emailnotification.SendEmailNotificationService
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationType
import com.brarorex.barista.domain.order.LinkGeneratorService
import com.brarorex.barista.domain.order.UserType
import mu.KotlinLogging
import org.springframework.data.domain.PageRequest
import org.springframework.scheduling.annotation.Async
import org.springframework.scheduling.annotation.AsyncResult
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.util.Assert
import java.util.concurrent.Future

@Service
class CommentNotificationService(
    private val sendEmailNotificationService: SendEmailNotificationService,
    private val commentRepository: CommentRepository,
    private val linkGeneratorService: LinkGeneratorService
) {
    private val log = KotlinLogging.logger { }

    @Async
    @Transactional
    fun customerReceivedOperatorComment(comment: Comment, baseUrl: String): Future<Comment> {
        return try {
            // An internal comment fails here with IllegalArgumentException, which the catch logs
            // and rethrows, so no email is sent.
            Assert.isTrue(!comment.isInternal, "comment must be external")
            val previousComments =
                commentRepository.findPrevious(comment, PageRequest.of(0, 3))
            val status = sendEmailNotificationService.process(
                comment.order.user.email,
                comment.order.room.notificationSettings(EmailNotificationType.CUSTOMER_RECEIVED_OPERATOR_COMMENT),
                templateData(comment, previousComments, baseUrl)
            )
            comment.apply { updateEmailNotificationStatus(status) }
            // The bulk update writes the status by id, so the comment must already be saved; a
            // null id throws before the update runs.
            commentRepository.updateEmailNotificationStatus(comment.id!!, status)
            AsyncResult(comment)
        } catch (ex: Throwable) {
            log.error(ex) { "Unexpected error occurred while sending comment email notification." }
            throw ex
        }
    }

    /**
     * For example, room 4 and order 17 give the path "/customer/rooms/4/orders/17#comments-reply"
     * for orderLink. commentedByGravatar is null when the commenter has no email.
     */
    fun templateData(comment: Comment, previousComments: List<Comment>, baseUrl: String): Map<String, Any?> {
        return mapOf(
            "customerName" to comment.order.user.displayName,
            "roomName" to comment.order.room.name,
            "productName" to comment.order.product.name,
            "comment" to CommentData(comment),
            "previousComments" to previousComments.map(::CommentData),
            "homeLink" to linkGeneratorService.getLink(UserType.CUSTOMER, baseUrl, "/customer"),
            "orderLink" to linkGeneratorService.getLink(
                UserType.CUSTOMER,
                baseUrl,
                "/customer/rooms/%d/orders/%d#comments-reply".format(
                    comment.order.room.id,
                    comment.order.id
                )
            ),
            "commentedByGravatar" to comment.user.email?.let { gravatarHash(it) }
        ).also { data -> log.debug { "Template data : $data" } }
    }

    /**
     * A flattened form of a comment for the template, with the submit time already formatted as
     * text.
     */
    data class CommentData(
        val text: String,
        val createdOn: String,
        val createdBy: String,
        val createdByGravatar: String? = null
    ) {
        constructor(comment: Comment) : this(
            text = comment.text,
            createdOn = localDateTime(comment.submitted),
            createdBy = comment.user.displayName,
            createdByGravatar = comment.user.email?.let { gravatarHash(it) }
        )
    }
}
