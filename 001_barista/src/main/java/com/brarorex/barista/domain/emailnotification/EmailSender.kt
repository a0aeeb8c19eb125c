/*
 * Sends a rendered notification over SMTP, using mail settings fetched from PapercutService on
 * every call. It builds one multipart UTF-8 MIME message and sets the sender according to the SMTP
 * mechanism. It then tries up to three sends, sleeping with growing, jittered delays after
 * retryable failures. Retryability is decided by walking every exception reachable from a failure
 * and looking for I/O errors. Every failure leaves as SendFailed, and a blank recipient or invalid
 * settings are rejected before any connection is made.
 */
package com.brarorex.barista.domain.emailnotification

import com.brarorex.barista.integration.PapercutService
import com.brarorex.barista.integration.domain.EmailSettings
import jakarta.mail.MessagingException
import jakarta.mail.internet.InternetAddress
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.Collections
import java.util.UUID
import kotlin.random.Random
import org.slf4j.LoggerFactory
import org.springframework.mail.MailSendException
import org.springframework.mail.javamail.JavaMailSender
import org.springframework.mail.javamail.MimeMessageHelper
import org.springframework.stereotype.Service

// The file-private logger, and the attempt count and backoff bounds kept beside EmailSender.
private val log = LoggerFactory.getLogger(EmailSender::class.java)
private const val MAX_ATTEMPTS = 3
private const val BASE_BACKOFF_MS = 500L
private const val MAX_BACKOFF_MS = 3000L

@Service
class EmailSender(
    private val javaMailSenderFactory: JavaMailSenderFactory,
    private val papercutService: PapercutService
) {
    @Throws(SendFailed::class)
    fun send(to: String, emailNotification: EmailNotification) {
        if (to.isBlank()) throw SendFailed("`to` email address must not be blank.")

        val settings = papercutService.emailSettings()

        // A null settings object counts as invalid too.
        if (settings?.isValid() != true) throw SendFailed("Papercut email settings are invalid.")

        // This random id serves only to tie together the log lines of this call's attempts.
        val notificationId = UUID.randomUUID().toString()
        var lastError: Throwable? = null

        try {
            val javaMailSender = javaMailSenderFactory.create(settings)
            val message = javaMailSender.createMimeMessage()
            // Multipart mode is needed so setText can carry both a plain and an HTML part.
            val helper = MimeMessageHelper(message, true, StandardCharsets.UTF_8.name())

            helper.setTo(to)
            helper.setSubject(emailNotification.subject)
            helper.setText(emailNotification.text, emailNotification.html)

            when (settings.smtpMechanism) {
                EmailSettings.SmtpMechanism.OAUTH2 -> {
                    // With OAuth2 the sender is set, with username as its personal name, only when
                    // both fromAddress and username are present; otherwise no From is set here.
                    if (!settings.fromAddress.isNullOrBlank() && !settings.username.isNullOrBlank()) {
                        helper.setFrom(InternetAddress(settings.fromAddress, settings.username))
                    }
                }

                else -> {
                    if (!settings.fromAddress.isNullOrBlank()) {
                        helper.setFrom(settings.fromAddress)
                    }
                }
            }

            for (attempt in 1..MAX_ATTEMPTS) {
                try {
                    javaMailSender.send(message)
                    log.debug("Email sent - success. NotificationId={}, attempt={}", notificationId, attempt)
                    return
                } catch (ex: Exception) {
                    lastError = ex
                    val retryable = isRetryableFailure(ex)

                    log.warn(
                        "Email send failed. NotificationId={}, attempt={}, retryable={}, error={}",
                        notificationId, attempt, retryable, ex.toString(),
                    )

                    // A failure with no I/O exception anywhere in its graph ends the send at once,
                    // without waiting, and carries no cause.
                    if (!retryable) throw SendFailed("Email send failed.")

                    // Backoff with jitter
                    Thread.sleep(backoffWithJitter(attempt))
                }
            }

            // Reached only after all three attempts failed retryably; the last exception becomes
            // the cause.
            throw SendFailed(lastError ?: RuntimeException("Unknown email error"))
        } catch (se: SendFailed) {
            // Rethrows SendFailed untouched so the generic handler below does not replace its
            // message.
            throw se
        } catch (e: Exception) {
            // Any other error, including factory or MIME setup failures and an interrupted sleep,
            // becomes this generic SendFailed without a cause.
            throw SendFailed("Email settings retrieval or Mime messaging settings failed.")
        }
    }

    /**
     * The socket exceptions are all IOException subclasses, so in effect any IOException reachable
     * from the failure makes it retryable.
     */
    private fun isRetryableFailure(t: Throwable): Boolean =
        allRelated(t).any { ex ->
            ex is SocketTimeoutException ||     // timeouts are often transient
                    ex is ConnectException ||           // connect refused
                    ex is SocketException ||            // connection reset etc.
                    ex is IOException                   // generic IO
        }

    /**
     * The delay is 500 ms doubled per attempt and capped at 3000 ms, plus 0–299 ms of jitter.
     * Attempt 1 sleeps 500–799 ms and attempt 2 sleeps 1000–1299 ms. The cap would first apply at
     * attempt 4, which send never reaches.
     */
    private fun backoffWithJitter(attempt: Int): Long {
        val base = BASE_BACKOFF_MS * (1 shl (attempt - 1))
        val backoff = minOf(base, MAX_BACKOFF_MS)
        val jitter = Random.nextLong(0, 300)
        return backoff + jitter
    }

    /**
     * Breadth-first walk over the cause chain, Spring batch failures and Jakarta Mail
     * nextException chains, returning each exception once, in the order found.
     */
    private fun allRelated(root: Throwable): List<Throwable> {
        val out = ArrayList<Throwable>()
        val queue = ArrayDeque<Throwable>().apply { add(root) }
        // An identity-based set makes cyclic cause chains terminate while still keeping exceptions
        // that are equal but distinct.
        val seen = Collections.newSetFromMap(java.util.IdentityHashMap<Throwable, Boolean>())

        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            if (!seen.add(cur)) continue
            out.add(cur)

            // standard cause chain
            cur.cause?.let { queue.add(it) }

            // Spring mail batch failures
            if (cur is MailSendException) {
                cur.failedMessages?.values?.forEach { queue.add(it) }

                @Suppress("DEPRECATION")
                cur.messageExceptions?.forEach { queue.add(it) }
            }

            // Underlying next exception
            if (cur is MessagingException) {
                // Queues the whole nextException chain at once; members reached again later are
                // skipped by the seen set.
                var n: Exception? = cur.nextException
                while (n != null) {
                    queue.add(n)
                    @Suppress("CAST_NEVER_SUCCEEDS")
                    n = (n as? MessagingException)?.nextException
                }
            }
        }

        return out
    }

    /**
     * Thrown for every send failure, carrying either a message or the underlying cause.
     */
    class SendFailed : Exception {
        constructor(cause: Throwable) : super(cause)
        constructor(message: String) : super(message)
    }
}
