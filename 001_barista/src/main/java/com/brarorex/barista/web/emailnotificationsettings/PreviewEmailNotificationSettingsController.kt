/*
 * Lets an operator preview how an email notification would look for stored settings, using the
 * text sent in the request body. The settings id, the request and the caller's display name and
 * email are passed to the service. The service's result is returned as the JSON body, and missing
 * settings give 404.
 */
package com.brarorex.barista.web.emailnotificationsettings

import com.brarorex.barista.domain.emailnotificationsettings.PreviewEmailNotificationSettingsService
import com.brarorex.barista.security.BaristaPrincipal
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/emailNotificationSettings"], consumes = ["application/json"], produces = ["application/json"])
class PreviewEmailNotificationSettingsController(
  private val service: PreviewEmailNotificationSettingsService
) {

  @PostMapping("/{id}/preview")
  @PreAuthorize("hasRole('OPERATOR')")
  fun preview(@PathVariable id: Long, @RequestBody request: PreviewRequest, @AuthenticationPrincipal principal: BaristaPrincipal): ResponseEntity<Any> {
    return try {
      // The caller's display name and email come from the authenticated principal, not from the
      // request body.
      val preview = service.process(id, request, principal.displayName, principal.email)

      ResponseEntity.ok(preview)
    } catch (exc: PreviewEmailNotificationSettingsService.SettingsNotFound) {
      // SettingsNotFound becomes an empty 404, and any other exception propagates.
      ResponseEntity.notFound().build()
    }
  }

  /**
   * Carries the text to preview. previousCommentsHeading may be null, and the other three fields
   * are declared non-null.
   */
  data class PreviewRequest(
    val subject: String,
    val message: String,
    val actionLinkText: String,
    val previousCommentsHeading: String?
  )

}
