/*
 * Accepts an operator's JSON charge request and has ChargeService charge the order under the
 * current user's external id. On success it returns the charged order, shaped by
 * OrderResourceAssembler. Each failure the service can raise is caught and given its own status:
 * 404 for a missing order, 422 with a grumpy body for an already charged order or a customer
 * charge failure, 500 for an unknown user, and 400 carrying the message for an invalid request.
 */
package com.brarorex.barista.web.charging

import com.brarorex.barista.domain.charging.ChargeCustomerException
import com.brarorex.barista.domain.charging.ChargeService
import com.brarorex.barista.domain.charging.OrderAlreadyChargedException
import com.brarorex.barista.domain.order.OrderNotFoundException
import com.brarorex.barista.domain.user.UserNotFoundException
import com.brarorex.barista.security.BaristaSecurityContext
import com.brarorex.barista.web.GrumpyReason
import com.brarorex.barista.web.grumpyResponse
import com.brarorex.barista.web.grumpyResponseWithReason
import com.brarorex.barista.web.orders.resources.OrderResourceAssembler
import mu.KotlinLogging
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@Suppress("Unused")
@RequestMapping(
    value = ["/api/charge"],
    consumes = [MediaType.APPLICATION_JSON_VALUE],
    produces = [MediaType.APPLICATION_JSON_VALUE]
)
class ChargeController(
    private val securityContext: BaristaSecurityContext,
        private val chargeService: ChargeService,
        private val orderResourceAssembler: OrderResourceAssembler
) {
    private val log = KotlinLogging.logger {}

    @PostMapping
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(@RequestBody request: ChargeRequest): ResponseEntity<Any> {
        return try {
            log.info("Processing charge request {}", request)
            // The user lookup sits inside the try as well. Any of the caught exceptions it throws
            // is mapped the same way as one from charge.
            val order = chargeService.charge(
                request,
                securityContext.user().externalId
            )

            log.info("{} processed successfully.", request)

            ResponseEntity.ok(orderResourceAssembler.toModel(order))
        }
        catch (e: OrderNotFoundException) {
            log.info("No order found for [id={}].", request.orderId)
            ResponseEntity.notFound().build()
        }
        catch (e: OrderAlreadyChargedException) {
            log.info(
                "Cannot charge order with [id={}] as it has already been charged",
                request.orderId
            )
            ResponseEntity
                .unprocessableContent()
                .body(
                    grumpyResponse(
                        reason = GrumpyReason.ORDER_ALREADY_CHARGED
                    )
                )
        }
        catch (e: UserNotFoundException) {
            // A missing user is treated as a server fault, not a client error. The full exception
            // is logged as a warning and the 500 has no body.
            log.warn("Cannot process {}.", request, e)
            ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build()
        }
        catch(e: ChargeCustomerException) {
            // The exception's reason is both logged and passed to grumpyResponseWithReason, so the
            // client sees the same reason the service reported.
            log.info(
                "Cannot process {} with [reason={}] and [message={}]",
                request,
                e.reason,
                e.message
            )
            ResponseEntity
                .unprocessableContent()
                .body(
                    grumpyResponseWithReason(
                        reason = e.reason
                    )
                )
        }
        catch (e: ChargeRequest.InvalidChargeRequest) {
            // The validation text goes unchanged into the 400 body, e.g. "Adjustment reason is
            // required" when an adjustment comes without a reason.
            log.info(e.message)
            ResponseEntity.badRequest().body(
                grumpyResponse(
                    message = e.message
                )
            )
        }
    }
}
