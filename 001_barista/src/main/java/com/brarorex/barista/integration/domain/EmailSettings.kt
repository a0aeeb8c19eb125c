/*
 * Holds SMTP settings that Jackson binds from JSON, where the JSON name email maps to fromAddress.
 * It has a validity check and a toString that hides secrets.
 */
package com.brarorex.barista.integration.domain

import com.google.common.base.MoreObjects
import kotlin.jvm.JvmOverloads

data class EmailSettings @JvmOverloads constructor(
  val host: String? = null,
  val port: Int? = null,
  val encryption: Encryption? = null,
  val username: String? = null,
  val password: String? = null,
  @com.fasterxml.jackson.annotation.JsonProperty("email")
  val fromAddress: String? = null,
  val smtpMechanism: SmtpMechanism? = SmtpMechanism.BASIC,
  val oAuthCredential: String? = null
) {

  /**
   * Username, password and fromAddress are not checked. A null smtpMechanism counts as not OAUTH2.
   * For example, host smtp, port 587, TLS and a null mechanism is valid, while OAUTH2 with a blank
   * credential is not.
   */
  fun isValid() = host != null && host.isNotBlank()
    && port != null && port > 0
    && encryption != null
    && if (smtpMechanism == SmtpMechanism.OAUTH2)
    oAuthCredential != null && oAuthCredential.isNotBlank() else true

  /**
   * The password is always masked, even when null; the credential prints as none when null or
   * blank.
   */
  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
      .add("host", host)
      .add("port", port)
      .add("encryption", encryption)
      .add("username", username)
      // Don't leak the password - or the oAuthCredential
      .add("password", "*PROTECTED*")
      .add("fromAddress", fromAddress)
      .add("smtpMechanism", smtpMechanism)
      .add("oAuthCredential", if (oAuthCredential.isNullOrBlank()) "none" else "*REDACTED*")
      .toString()
  }

  enum class Encryption { NONE, SSL, TLS }

  enum class SmtpMechanism {
    @com.fasterxml.jackson.annotation.JsonProperty("basic")
    BASIC,
    @com.fasterxml.jackson.annotation.JsonProperty("oauth2")
    OAUTH2
  }
}
