/*
 * Reports the client's language as a language tag. Under the dev profile it uses the servlet
 * request locale alone. Otherwise a Locale request header, parsed with Locale.forLanguageTag,
 * overrides that locale. A header of fr-CA therefore yields language fr-CA whatever
 * Accept-Language says.
 */
package com.brarorex.barista.web.language

import jakarta.servlet.http.HttpServletRequest
import java.util.Locale
import mu.KLogger
import mu.KotlinLogging
import org.springframework.core.env.Environment
import org.springframework.core.env.Profiles
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

private const val PAPERCUT_LANGUAGE_HEADER = "Locale"

@RestController
@RequestMapping(path = ["/api/language"], produces = [MediaType.APPLICATION_JSON_VALUE])
class LanguageController(private val environment: Environment) {
  /**
   * Debug messages are passed as lambdas, so the strings below are built only when debug logging
   * is enabled.
   */
  val log: KLogger = KotlinLogging.logger {}

  @GetMapping
  fun language(request: HttpServletRequest): LanguageResponse {
    // Under dev the Locale header is ignored entirely, even when it is sent.
    return if (environment.acceptsProfiles(Profiles.of("dev"))) {
      LanguageResponse(request.locale).also {
        log.debug { "Preferred locale: ${request.locale}, resolved language: $it" }
      }
    } else {
      // The Locale header, when present, takes precedence over the request locale
      LanguageResponse(request.getHeader(PAPERCUT_LANGUAGE_HEADER)?.let { Locale.forLanguageTag(it) } ?: request.locale).also {
        log.debug {
          "Preferred locale: ${request.locale}, " +
            "Accept-Language: ${request.getHeader("Accept-Language")}, " +
            "$PAPERCUT_LANGUAGE_HEADER: ${request.getHeader(PAPERCUT_LANGUAGE_HEADER)}, " +
            "resolved language: $it"
        }
      }
    }
  }
}
