/*
 * Handles POST requests that change an order's status. The work is delegated to the status
 * service. Each domain exception becomes an empty response with its own HTTP code. Only JSON
 * request bodies are accepted, and only callers with the OPERATOR role reach the handler.
 */
package com.brarorex.barista.web.orders

import com.brarorex.barista.domain.order.ChangeOrderStatusService
import com.brarorex.barista.domain.order.InapplicableStatusException
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.orders.requests.ChangeOrderStatusRequest
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/orders"], consumes = [MediaType.APPLICATION_JSON_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
class ChangeOrderStatusController(
    private val service: ChangeOrderStatusService
) {

    /**
     * Spring Security checks the role before the method body runs. Any other caller is rejected
     * without calling the service.
     */
    @PreAuthorize("hasRole('OPERATOR')")
    @PostMapping("/{id}/status")
    operator fun invoke(
        @PathVariable id: Long,
        @RequestBody request: ChangeOrderStatusRequest,
        @AuthenticationPrincipal principal: BaristaPrincipal
    ): ResponseEntity<Any> {
        // Missing order gives 404, an unknown status in the request gives 400, and a status that
        // cannot apply to this order gives 422.
        return try {
            // Whatever the service returns is ignored, so success is always an empty 200.
            service.invoke(id, request, principal)
            ResponseEntity.ok().build()
        } catch (e: ChangeOrderStatusService.OrderNotFound) {
            ResponseEntity.notFound().build()
        } catch (e: ChangeOrderStatusService.StatusNotFound) {
            ResponseEntity.badRequest().build()
        } catch (e: InapplicableStatusException) {
            ResponseEntity.unprocessableEntity().build()
        }
    }

}
