/*
 * Applies changes to an existing order. The service does the modification, and the assembler turns
 * the updated order into a resource in the 200 response. Service exceptions become 404, 400 or 403
 * with empty bodies.
 */
package com.brarorex.barista.web.orders

import com.brarorex.barista.domain.order.ModifyOrderService
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.orders.requests.ModifyOrderRequest
import com.brarorex.barista.web.orders.resources.OrderResourceAssembler
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/orders"], consumes = [MediaType.APPLICATION_JSON_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
class ModifyOrderController(
    private val service: ModifyOrderService,
    private val assembler: OrderResourceAssembler
) {

    /**
     * There is no role annotation here, so any authenticated principal reaches the service. Only
     * an UnauthorizedOperation raised by the service produces 403.
     */
    @PostMapping("/{id}")
    operator fun invoke(
        @PathVariable id: Long,
        @RequestBody request: ModifyOrderRequest,
        @AuthenticationPrincipal principal: BaristaPrincipal
    ): ResponseEntity<Any> {
        return try {
            // The assembler runs only after the service succeeds. A failed modification therefore
            // never builds a resource.
            val order = service.invoke(id, request, principal)
            val resource = assembler.toModel(order)
            ResponseEntity.ok(resource)
        } catch (e: ModifyOrderService.OrderNotFound) {
            ResponseEntity.notFound().build()
        } catch (e: ModifyOrderService.InvalidRequest) {
            ResponseEntity.badRequest().build()
        } catch (e: ModifyOrderService.UnauthorizedOperation) {
            ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }
    }

}
