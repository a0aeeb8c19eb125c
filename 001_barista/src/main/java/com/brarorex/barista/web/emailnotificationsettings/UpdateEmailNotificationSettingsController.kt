/*
 * Accepts an update to stored email notification settings from an operator. The path id selects
 * the settings, and the body is handed to the service unchanged. Success returns an empty 200,
 * unknown settings give 404, and a request the service rejects as invalid gives 400.
 */
package com.brarorex.barista.web.emailnotificationsettings

import com.brarorex.barista.domain.emailnotificationsettings.UpdateEmailNotificationSettingsService
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/emailNotificationSettings"], consumes = ["application/json"], produces = ["application/json"])
class UpdateEmailNotificationSettingsController(
  private val service: UpdateEmailNotificationSettingsService
) {

  @PostMapping("/{id}")
  @PreAuthorize("hasRole('OPERATOR')")
  fun update(@PathVariable id: Long, @RequestBody request: UpdateRequest): ResponseEntity<Any> {
    return try {
      // The service's result is ignored, and only whether it throws decides the response.
      service.update(id, request)

      ResponseEntity.ok().build()
    } catch (exc: UpdateEmailNotificationSettingsService.SettingsNotFound) {
      ResponseEntity.notFound().build()
    } catch (exc: UpdateEmailNotificationSettingsService.InvalidRequest) {
      ResponseEntity.badRequest().build()
    }
  }

  /**
   * Every field defaults to null, so a body may carry any subset of them. How a null field is
   * treated is left to the service.
   */
  data class UpdateRequest(
    val enabled: Boolean? = null,
    val subject: String? = null,
    val message: String? = null,
    val actionLinkText: String? = null,
    val previousCommentsHeading: String? = null
  )

}
