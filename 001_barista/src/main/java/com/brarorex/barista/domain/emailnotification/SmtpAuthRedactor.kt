/*
 * Follows an SMTP AUTH exchange across successive debug lines and masks its secrets: a password in
 * a JavaMail debug line, the payload of an AUTH command, and the client line that answers each 334
 * challenge. State holds across calls, so lines from one connection must be fed in order.
 */
package com.brarorex.barista.domain.emailnotification

internal class SmtpAuthRedactor {
    private var inAuthExchange = false
    private var awaitingChallengeResponse = false

    fun redact(line: String): String {
        if (DEBUG_LINE_REGEX.matches(line)) {
            if (DEBUG_AUTH_END_REGEX.containsMatchIn(line)) {
                resetState()
            }
            return DEBUG_PASSWORD_REGEX.replace(line, "$1[REDACTED]")
        }

        if (AUTH_WITH_PAYLOAD_REGEX.matches(line)) {
            inAuthExchange = true
            awaitingChallengeResponse = false
            return AUTH_WITH_PAYLOAD_REGEX.replace(line, "$1 [REDACTED]")
        }

        if (AUTH_WITHOUT_PAYLOAD_REGEX.matches(line)) {
            inAuthExchange = true
            awaitingChallengeResponse = false
            return line
        }

        if (!inAuthExchange) return line
        if (SERVER_CHALLENGE_334_REGEX.matches(line)) {
            awaitingChallengeResponse = true
            return line
        }

        if (SERVER_STATUS_REGEX.matches(line)) {
            resetState()
            return line
        }

        // For example, after "AUTH LOGIN" and a "334 ..." reply, the next ">> abc" becomes ">>
        // [REDACTED]". Any other unmatched line ends the exchange.
        if (awaitingChallengeResponse) {
            awaitingChallengeResponse = false
            return CLIENT_LINE_PREFIX_REGEX.replace(line, "$1[REDACTED]")
        }

        resetState()
        return line
    }

    private fun resetState() {
        inAuthExchange = false
        awaitingChallengeResponse = false
    }
}
