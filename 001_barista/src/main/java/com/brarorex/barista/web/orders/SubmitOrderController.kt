/*
 * Handles a POST that submits an order for the room whose id is in the path, passing that id, the
 * JSON body and the signed-in principal to the order service. On success the assembler turns the
 * order into a hypermedia model, and its self link becomes the Location header of a 201 response
 * that carries the model. Each known failure is logged together with the request and mapped to a
 * status: bad input to 400, user service errors to 500, the sandbox limit to 422 and unauthorized
 * operations to 403.
 */
package com.brarorex.barista.web.orders

import com.brarorex.barista.domain.order.InvalidOrderException
import com.brarorex.barista.domain.order.SandboxOrdersLimitReachedException
import com.brarorex.barista.domain.order.SubmitOrderService
import com.brarorex.barista.domain.product.ProductNotFoundException
import com.brarorex.barista.domain.room.RoomNotFoundException
import com.brarorex.barista.domain.user.UserNotFoundException
import com.brarorex.barista.domain.user.UserServiceException
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.GrumpyReason
import com.brarorex.barista.web.grumpyResponse
import com.brarorex.barista.web.orders.requests.SubmitOrderRequest
import com.brarorex.barista.web.orders.resources.OrderResourceAssembler

import mu.KotlinLogging

import org.springframework.hateoas.IanaLinkRelations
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
@RequestMapping(
    value = ["/api/rooms/{id}/orders"],
    consumes = [MediaType.APPLICATION_JSON_VALUE],
    produces = [MediaType.APPLICATION_JSON_VALUE]
)
class SubmitOrderController(
    private val service: SubmitOrderService,
    private val assembler: OrderResourceAssembler,
) {

    private val log = KotlinLogging.logger {}

    @PostMapping
    operator fun invoke(
        @PathVariable id: Long,
        @RequestBody request: SubmitOrderRequest,
        @AuthenticationPrincipal principal: BaristaPrincipal,
    ): ResponseEntity<Any> {
        // Exceptions not caught below propagate out of the controller to Spring's default error
        // handling.
        return try {
            val order = service.invoke(id, request, principal)

            assembler.toModel(order).let {
                // getRequiredLink throws when the model has no self link, so the assembler must
                // always add one; that exception is not caught here.
                ResponseEntity.created(it.getRequiredLink(IanaLinkRelations.SELF).toUri()).body(it)
            }
        } catch (e: InvalidOrderException) {
            log.warn(e) { "Cannot process $request." }
            ResponseEntity.badRequest().body(grumpyResponse(e))
        } catch (e: UserNotFoundException) {
            // A user, product or room that cannot be found is treated like invalid input and gets
            // the same 400 response.
            log.warn(e) { "Cannot process $request." }
            ResponseEntity.badRequest().body(grumpyResponse(e))
        } catch (e: ProductNotFoundException) {
            log.warn(e) { "Cannot process $request." }
            ResponseEntity.badRequest().body(grumpyResponse(e))
        } catch (e: RoomNotFoundException) {
            log.warn(e) { "Cannot process $request." }
            ResponseEntity.badRequest().body(grumpyResponse(e))
        } catch (e: UserServiceException) {
            log.warn(e) { "Cannot process $request." }
            // A user service failure gives a 500 rather than a 400, since the request itself may
            // be valid.
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(grumpyResponse(e))
        } catch (e: SandboxOrdersLimitReachedException) {
            log.warn(e) { "Cannot process $request." }
            // Unlike the other branches, the body is built from a fixed reason rather than from
            // the exception.
            ResponseEntity.unprocessableContent().body(grumpyResponse(GrumpyReason.SANDBOX_ORDERS_LIMIT_REACHED))
        } catch (e: SubmitOrderService.UnauthorizedOperation) {
            log.warn(e) { "Cannot process $request." }
            // This 403 has no body, so the client receives no reason.
            ResponseEntity.status(HttpStatus.FORBIDDEN).build()
        }
    }
}
