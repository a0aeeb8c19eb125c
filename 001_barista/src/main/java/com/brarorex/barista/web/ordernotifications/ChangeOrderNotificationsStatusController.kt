/*
 * Handles POST /api/rooms/{roomId}/orderNotifications and passes the room id and the requested
 * status to ChangeOrderNotificationsStatusService. It is keyed on a room, unlike the
 * single-notification endpoint, which is keyed on a notification id. Only JSON bodies are
 * accepted.
 */
package com.brarorex.barista.web.ordernotifications

import com.brarorex.barista.domain.ordernotification.ChangeOrderNotificationsStatusService
import com.brarorex.barista.domain.ordernotification.OrderNotification
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/rooms/{roomId}/orderNotifications", consumes = [MediaType.APPLICATION_JSON_VALUE])
class ChangeOrderNotificationsStatusController(private val service: ChangeOrderNotificationsStatusService) {
  @PostMapping
  operator fun invoke(
    @PathVariable roomId: Long,
    @RequestBody request: Request
  ): ResponseEntity<Any> {
    service.invoke(roomId, request)
    // Returned only if the service call completes without throwing; the response has an empty
    // body.
    return ResponseEntity.ok().build()
  }

  data class Request(
    val status: OrderNotification.Status
  )
}
