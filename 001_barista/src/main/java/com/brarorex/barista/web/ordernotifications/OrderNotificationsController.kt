/*
 * Lists a room's order notifications as a paged HATEOAS collection. The optional status query
 * parameter chooses which service overload runs: without it only roomId is passed, and with
 * ?status=... that status is passed too. The resulting page goes to PagedResourcesAssembler, which
 * converts each element with OrderNotificationResourceAssembler and adds page metadata and
 * navigation links.
 */
package com.brarorex.barista.web.ordernotifications

import com.brarorex.barista.domain.ordernotification.OrderNotification
import com.brarorex.barista.domain.ordernotification.OrderNotificationsService
import com.brarorex.barista.web.ordernotifications.resources.OrderNotificationResourceAssembler
import org.springframework.data.web.PagedResourcesAssembler
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/rooms/{roomId}/orderNotifications"], produces = [MediaType.APPLICATION_JSON_VALUE])
class OrderNotificationsController(private val service: OrderNotificationsService) {
  @GetMapping
  operator fun invoke(
    @PathVariable roomId: Long,
    @RequestParam status: OrderNotification.Status?,
    resourceAssembler: OrderNotificationResourceAssembler,
    pagedResourceAssembler: PagedResourcesAssembler<OrderNotification>
  ): ResponseEntity<Any> = (if (status == null) service.invoke(roomId) else service.invoke(roomId, status))
    .let { pagedResourceAssembler.toModel(it, resourceAssembler) }
    .let { ResponseEntity.ok<Any>(it) }
}
