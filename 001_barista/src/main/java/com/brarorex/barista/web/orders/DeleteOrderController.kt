/*
 * Deletes an order by id, for OPERATOR callers only. It maps the service's two failures to HTTP
 * codes and logs each one as a warning along with its exception.
 */
package com.brarorex.barista.web.orders

import com.brarorex.barista.domain.order.DeleteOrderService
import com.brarorex.barista.web.grumpyResponse
import mu.KotlinLogging
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/orders"], produces = [MediaType.APPLICATION_JSON_VALUE])
class DeleteOrderController(
    private val service: DeleteOrderService
) {

    private val log = KotlinLogging.logger { }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(
        @PathVariable id: Long
    ): ResponseEntity<Any> {
        // A missing order gives an empty 404. An order that cannot be deleted gives 422 with a
        // body built from the exception. Other exceptions are not caught here.
        return try {
            service.invoke(id)
            ResponseEntity.ok().build()
        } catch (e: DeleteOrderService.OrderNotFound) {
            log.warn(e) { "Cannot process request." }
            ResponseEntity.notFound().build()
        } catch (e: DeleteOrderService.OrderCannotBeDeleted) {
            log.warn(e) { "Cannot process request." }
            ResponseEntity.unprocessableEntity().body(grumpyResponse(e))
        }
    }
}
