/*
 * Holds a locale as its BCP 47 tag; for example, Locale.US becomes en-US.
 */
package com.brarorex.barista.web.language

import com.google.common.base.MoreObjects
import java.util.Locale

class LanguageResponse(locale: Locale) {
  val language: String = locale.toLanguageTag()

  override fun toString(): String =
    MoreObjects.toStringHelper(this)
      .add("language", language)
      .toString()
}
