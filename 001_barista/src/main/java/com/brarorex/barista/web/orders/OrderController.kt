/*
 * Returns one order by id as a resource. The lookup and access checks happen in the order service,
 * which gets the principal. A missing order or denied access is logged as a warning with the
 * exception and returned as 404 or 403 with no body.
 */
package com.brarorex.barista.web.orders

import com.brarorex.barista.domain.order.OrderService
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.orders.resources.OrderResourceAssembler
import mu.KotlinLogging
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/orders"], produces = [MediaType.APPLICATION_JSON_VALUE])
class OrderController(
    private val service: OrderService,
    private val assembler: OrderResourceAssembler
) {

    private val log = KotlinLogging.logger { }

    @GetMapping("/{id}")
    operator fun invoke(
        @PathVariable id: Long,
        @AuthenticationPrincipal principal: BaristaPrincipal
    ): ResponseEntity<Any> {
        return try {
            // The service takes the principal first and the id second. That order differs from the
            // other order services called in these controllers.
            val order = service.invoke(principal, id)
            val resource = assembler.toModel(order)
            ResponseEntity.ok(resource)
        } catch (e: OrderService.OrderNotFound) {
            log.warn(e) { "Cannot process request." }
            ResponseEntity.notFound().build()
        } catch (e: OrderService.UnauthorizedAccess) {
            // Access denial is logged as well, so each rejected read leaves a warning with its
            // stack trace.
            log.warn(e) { "Cannot process request." }
            ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }
    }

}
