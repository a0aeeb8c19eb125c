/*
 * Renders an email notification by merging caller variables with the message settings and running
 * Velocity over the settings' subject and the stored template's text and HTML bodies. The template
 * is looked up by settings type before any rendering. A missing template surfaces as the
 * repository's exception, while any failure during evaluation becomes RenderingError. Subject and
 * text read the raw variables, whereas the HTML body gets its own context in which strings and
 * comment data are escaped.
 */
package com.brarorex.barista.domain.emailnotification

import com.brarorex.barista.domain.comment.CommentNotificationService.CommentData
import com.brarorex.barista.domain.emailnotification.template.EmailTemplateRepository
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationSettings
import java.io.StringWriter
import org.apache.velocity.VelocityContext
import org.apache.velocity.app.VelocityEngine
import org.apache.velocity.util.introspection.SecureUberspector
import org.springframework.stereotype.Component
import org.springframework.web.util.HtmlUtils

@Component
class EmailRenderer(
    private val templateRepository: EmailTemplateRepository
) {
    /**
     * One engine is built per component and shared by every render call; the secure uberspector is
     * set before init() so the engine starts with it.
     */
    internal val velocity: VelocityEngine = VelocityEngine().apply {
        setProperty("introspector.uberspect.class", SecureUberspector::class.qualifiedName)

        init()
    }

    @Throws(RenderingError::class, EmailTemplateRepository.TemplateNotFound::class)
    fun render(
        settings: EmailNotificationSettings,
        publicVariables: Map<String, Any?>,
    ): EmailNotification {
        // Sits outside the try, so TemplateNotFound propagates unwrapped rather than as
        // RenderingError.
        val emailTemplate = templateRepository.find(settings.type)
        // Map plus keeps the right-hand entry on key clashes, so a caller-supplied "message" is
        // replaced by settings.message.
        val variables = publicVariables + mapOf(
            "message" to settings.message,
            "actionLinkText" to settings.actionLinkText,
            "previousCommentsHeading" to settings.previousCommentsHeading,
        )

        return try {
            // Each context wraps its own mutable copy, so evaluating one template cannot change
            // what the others see.
            val textCtx = textContext(variables)
            val htmlCtx = htmlContext(variables)
            val subjectWriter = StringWriter()
            val textWriter = StringWriter()
            val htmlWriter = StringWriter()

            // The subject uses the unescaped text context, so it is never HTML-escaped.
            velocity.evaluate(textCtx, subjectWriter, "subject", settings.subject)
            velocity.evaluate(textCtx, textWriter, "text", emailTemplate.text)
            velocity.evaluate(htmlCtx, htmlWriter, "html", emailTemplate.html)

            EmailNotification(subjectWriter.toString(), textWriter.toString(), htmlWriter.toString())
        } catch (e: Exception) {
            throw RenderingError(e)
        }
    }

    private fun textContext(variables: Map<String, Any?>): VelocityContext =
        VelocityContext(variables.toMutableMap())

    // HTML output gets every string and comment value escaped
    private fun htmlContext(variables: Map<String, Any?>): VelocityContext {
        val encodedData = variables.map { encodeVariable(it.key, it.value) }.toMap()

        return VelocityContext(encodedData.toMutableMap())
    }

    /**
     * Only top-level values are escaped: strings, a single CommentData, and lists whose first
     * element is CommentData; an empty list passes through, and other types are returned
     * unchanged.
     */
    private fun encodeVariable(name: String, value: Any?): Pair<String, Any?> =
        name to when (value) {
            is String -> value.let { HtmlUtils.htmlEscape(it) }
            is CommentData -> encodeCommentData(value)
            is List<*> -> {
                when {
                    value.isEmpty() -> value
                    value[0] is CommentData ->
                        value.map {
                            // The cast assumes every element matches the first; a mixed list
                            // throws ClassCastException here, inside render's try, so it becomes
                            // RenderingError.
                            encodeCommentData(it as CommentData)
                        }

                    else -> throw RenderingError("${value[0]?.javaClass?.name} encoding is not supported.")
                }
            }
            else -> value
        }

    /**
     * Builds a new CommentData instead of mutating the input, so the text context keeps the
     * original values.
     */
    private fun encodeCommentData(data: CommentData): CommentData =
        CommentData(
            text = HtmlUtils.htmlEscape(data.text),
            createdOn = HtmlUtils.htmlEscape(data.createdOn),
            createdBy = HtmlUtils.htmlEscape(data.createdBy),
            createdByGravatar = data.createdByGravatar,
        )

    class RenderingError : Exception {
        constructor(cause: Throwable) : super(cause)
        constructor(message: String) : super(message)
    }
}
