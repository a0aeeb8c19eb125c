/*
 * Handles POST /api/orderNotifications/{id} with a JSON body carrying a status, and hands the id
 * and the whole Request to ChangeOrderNotificationStatusService. Bodies that are not JSON are
 * rejected by the consumes rule before this method runs.
 */
package com.brarorex.barista.web.ordernotifications

import com.brarorex.barista.domain.ordernotification.ChangeOrderNotificationStatusService
import com.brarorex.barista.domain.ordernotification.OrderNotification
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/orderNotifications", consumes = [MediaType.APPLICATION_JSON_VALUE])
class ChangeOrderNotificationStatusController(private val service: ChangeOrderNotificationStatusService) {
  @PostMapping("/{id}")
  operator fun invoke(
    @PathVariable id: Long,
    @RequestBody request: Request
  ): ResponseEntity<Any> {
    service.invoke(id, request)

    // Reached only after the service returns; an exception from the service propagates instead of
    // producing this empty 200 response.
    return ResponseEntity.ok().build()
  }

  data class Request(
    val status: OrderNotification.Status
  )
}
