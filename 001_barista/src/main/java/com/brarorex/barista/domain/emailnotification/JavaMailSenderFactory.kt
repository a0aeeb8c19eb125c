/*
 * Builds a Spring JavaMailSender from EmailSettings, choosing SMTPS, STARTTLS or plain SMTP, and
 * password or XOAUTH2 login. Every session has JavaMail debug output switched on. That output goes
 * through a line-buffering stream, which passes each line through an SmtpAuthRedactor and then
 * logs it at info level. The regexes declared here are shared with SmtpAuthRedactor, which uses
 * them to spot debug lines, AUTH commands and server replies. Each call to create builds a new
 * session, stream and redactor, so redaction state never crosses senders.
 */
package com.brarorex.barista.domain.emailnotification

import com.brarorex.barista.integration.domain.EmailSettings
import jakarta.mail.Session
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.util.Properties
import javax.net.ssl.SSLSocketFactory
import mu.KotlinLogging
import org.springframework.mail.javamail.JavaMailSender
import org.springframework.mail.javamail.JavaMailSenderImpl
import org.springframework.stereotype.Component
import org.springframework.util.StringUtils

private val log = KotlinLogging.logger {}

/**
 * In milliseconds; it is applied below to the connect, read and write timeouts, so a silent server
 * fails a send after 10 seconds instead of hanging.
 */
private const val TIMEOUT = 10000

/**
 * Matches JavaMail's own diagnostic lines such as "DEBUG SMTP: ...", which are handled apart from
 * protocol traffic.
 */
internal val DEBUG_LINE_REGEX = Regex("""^\s*DEBUG(?:\s+[A-Z0-9_-]+)?:\s*.*$""")
internal val DEBUG_AUTH_END_REGEX = Regex("""(?i)\b(?:AUTH\s+\S+\s+(?:succeeded|failed)|trying to connect)\b""")
/**
 * Replaces the value after "password=" but leaves the "<null>" and "<non-null>" markers, so
 * "password=abc" becomes "password=[REDACTED]".
 */
internal val DEBUG_PASSWORD_REGEX = Regex("""(?i)(\bpassword=)(?!<null>|<non-null>)(\S+)""")
/**
 * Group 1 keeps the command and mechanism, so "AUTH PLAIN abc" becomes "AUTH PLAIN [REDACTED]".
 */
internal val AUTH_WITH_PAYLOAD_REGEX = Regex("""(?i)^(\s*(?:>>\s*)?AUTH\s+[A-Z0-9_-]+)\s+\S+.*$""")
internal val AUTH_WITHOUT_PAYLOAD_REGEX = Regex("""(?i)^\s*(?:>>\s*)?AUTH\s+[A-Z0-9_-]+\s*$""")
internal val SERVER_CHALLENGE_334_REGEX = Regex("""^\s*(?:<<\s*)?334(?:[\s-].*)?$""")
internal val SERVER_STATUS_REGEX = Regex("""^\s*(?:<<\s*)?[245]\d\d(?:[\s-].*)?$""")
/**
 * Captures leading whitespace and an optional ">>", so a redacted client line keeps its direction
 * marker.
 */
internal val CLIENT_LINE_PREFIX_REGEX = Regex("""^(\s*(?:>>\s*)?).*$""")

@Component
class JavaMailSenderFactory {
    // The redactor lives inside the sink and keeps state between lines, so lines must reach it in
    // protocol order.
    private fun loggerPrintStream(): PrintStream {
        return PrintStream(
            object : OutputStream() {
                private val buffer = ByteArrayOutputStream()
                private val redactor = SmtpAuthRedactor()

                @Synchronized
                override fun write(b: Int) {
                    when (b) {
                        '\n'.code, '\r'.code -> flushLine()
                        else -> buffer.write(b)
                    }
                }

                @Synchronized
                override fun write(bytes: ByteArray, off: Int, len: Int) {
                    for (i in off until off + len) {
                        // The mask turns a signed byte such as -61 into 195, the 0..255 value
                        // write(Int) expects. Multibyte UTF-8 therefore survives, and every byte
                        // still passes the newline check.
                        write(bytes[i].toInt() and 0xff)
                    }
                }

                // Decodes the bytes as UTF-8 only at the end of a line, so a multibyte character
                // is never split. A CRLF pair flushes twice, and the second flush stops on the
                // empty buffer.
                private fun flushLine() {
                    if (buffer.size() == 0) return
                    val line = buffer.toString(StandardCharsets.UTF_8).trimEnd()
                    buffer.reset()
                    // Whitespace-only lines are dropped before they reach the redactor, so they
                    // can't change its state.
                    if (line.isBlank()) return

                    val safeLine = redactor.redact(line)
                    log.info("[SMTP] {}", safeLine)
                }
            },
            true,
            StandardCharsets.UTF_8,
        )
    }

    // Uses a fresh redactor on each call, so only single-line rules apply: a debug password or an
    // AUTH command with a payload is redacted. A challenge response is redacted only when the 334
    // line before it went through the same redactor.
    internal fun redactSensitiveInfo(line: String): String {
        return SmtpAuthRedactor().redact(line)
    }

    fun create(settings: EmailSettings): JavaMailSender {
        return this.create(SSLSocketFactory::class.java, settings, true)
    }

    @Suppress("MagicNumber")
    fun create(
        sslSocketFactoryClass: Class<out SSLSocketFactory>,
        settings: EmailSettings,
        requireStartTls: Boolean = true,
    ): JavaMailSender {
        val sender = JavaMailSenderImpl()

        val jMailProps = Properties()
        sender.host = settings.host
        sender.port = settings.port ?: JavaMailSenderImpl.DEFAULT_PORT
        sender.username = settings.username
        val isOAuth = settings.smtpMechanism == EmailSettings.SmtpMechanism.OAUTH2
        // For XOAUTH2 the credential travels in the password field, which JavaMail hands to the
        // chosen mechanism.
        sender.password = if (isOAuth) settings.oAuthCredential else settings.password

        // Enable SMTP authentication only if username is provided
        // Apply same auth settings to both SMTP and SMTPS
        val auth = if (StringUtils.hasText(settings.username)) "true" else "false"
        // hasText rejects null, empty and whitespace-only names, so a username of "  " gives auth
        // "false".
        jMailProps.setProperty("mail.smtp.auth", auth)
        jMailProps.setProperty("mail.smtps.auth", auth)

        val protocol: String?
        val useTls: Boolean

        // OAuth2 (XOAUTH2) authentication settings
        if (isOAuth) {
            // Limits JavaMail to XOAUTH2 and disables LOGIN and PLAIN, so the credential can't go
            // through a password mechanism.
            jMailProps.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2")
            jMailProps.setProperty("mail.smtp.auth.login.disable", "true")
            jMailProps.setProperty("mail.smtp.auth.plain.disable", "true")
            jMailProps.setProperty("mail.smtps.auth.mechanisms", "XOAUTH2")
            jMailProps.setProperty("mail.smtps.auth.login.disable", "true")
            jMailProps.setProperty("mail.smtps.auth.plain.disable", "true")

            // Makes JavaMail print the AUTH exchange itself, which is the traffic the redactor has
            // to mask.
            jMailProps.setProperty("mail.debug.auth", "true")
            jMailProps.setProperty("mail.debug", "true")
        }

        when (settings.encryption!!) {
            EmailSettings.Encryption.SSL -> {
                log.info { "Using SMTPS for sending email notifications." }
                // Force SSL for the entire connection
                protocol = "smtps"
                useTls = false

                jMailProps.setProperty("mail.smtps.socketFactory.class", sslSocketFactoryClass.name)
                jMailProps.setProperty("mail.smtps.ssl.socketFactory.class", sslSocketFactoryClass.name)
                jMailProps.setProperty("mail.smtps.socketFactory.port", settings.port.toString())
                jMailProps.setProperty("mail.smtps.ssl.socketFactory.port", settings.port.toString())

                // SSL-specific settings
                jMailProps.setProperty("mail.smtps.ssl.enable", "true")
                jMailProps.setProperty("mail.smtps.ssl.checkserveridentity", "true")
            }
            EmailSettings.Encryption.TLS -> {
                log.info { "Using STARTTLS for sending email notifications." }
                protocol = "smtp"
                useTls = true
                // TLS-specific settings
                jMailProps.setProperty("mail.smtp.ssl.socketFactory.class", sslSocketFactoryClass.name)
                jMailProps.setProperty("mail.smtp.ssl.socketFactory.port", settings.port.toString())
                jMailProps.setProperty("mail.smtp.ssl.protocols", "TLSv1.2")
                jMailProps.setProperty("mail.smtp.ssl.checkserveridentity", "true")

                // Require STARTTLS
                if (requireStartTls) {
                    // With this set, JavaMail fails the connection when the server offers no
                    // STARTTLS, rather than going on unencrypted.
                    jMailProps.setProperty("mail.smtp.starttls.required", "true")
                }
            }
            EmailSettings.Encryption.NONE -> {
                log.info { "Using SMTP plain for sending email notifications." }
                protocol = "smtp"
                useTls = false

                jMailProps.setProperty("mail.smtp.ssl.enable", "false")
            }
        }

        sender.protocol = protocol
        // Set after the branch from useTls, so only the TLS case enables STARTTLS, while SSL and
        // NONE write "false".
        jMailProps.setProperty("mail.smtp.starttls.enable", useTls.toString())

        // Common timeout settings
        jMailProps.setProperty("mail.smtp.connectiontimeout", TIMEOUT.toString())
        jMailProps.setProperty("mail.smtp.timeout", TIMEOUT.toString())
        jMailProps.setProperty("mail.smtp.writetimeout", TIMEOUT.toString())
        jMailProps.setProperty("mail.smtps.connectiontimeout", TIMEOUT.toString())
        jMailProps.setProperty("mail.smtps.timeout", TIMEOUT.toString())
        jMailProps.setProperty("mail.smtps.writetimeout", TIMEOUT.toString())

        // General settings
        jMailProps.setProperty("mail.smtp.quitwait", "false")

        sender.javaMailProperties = jMailProps

        // Session.getInstance returns a new session rather than the shared default one. The debug
        // stream and flag set here therefore apply to this sender alone, and debug is on for every
        // encryption mode.
        val session = Session.getInstance(jMailProps)
        session.debugOut = loggerPrintStream()
        session.debug = true
        sender.session = session

        return sender
    }
}
