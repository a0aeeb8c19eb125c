/*
 * Computes a cost estimate for a posted JSON request by calling the estimate service and returning
 * its result with 200. The service can signal four failures: missing configuration, an unknown
 * product, an unknown delivery option, or a script evaluation error. Each is mapped to 422 with a
 * distinct message built by grumpyResponse, so clients can tell the cases apart by text. Any other
 * exception is not caught here.
 */
package com.brarorex.barista.web.cost

import com.brarorex.barista.domain.cost.EstimateCostService
import com.brarorex.barista.web.grumpyResponse
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/api/estimateCost"], consumes = ["application/json"], produces = ["application/json"])
class EstimateCostController(private val service: EstimateCostService) {
    @PostMapping
    operator fun invoke(@RequestBody request: EstimateCostRequest): ResponseEntity<Any> =
            try {
                ResponseEntity.ok(service(request))
            } catch (e: EstimateCostService.CostEstimationNotConfigured) {
                ResponseEntity.unprocessableEntity()
                        .body(grumpyResponse("Cost estimation not configured for selected product."))
            } catch (e: EstimateCostService.ProductDoesNotExist) {
                ResponseEntity.unprocessableEntity()
                        .body(grumpyResponse("Product does not exist."))
            } catch(e: EstimateCostService.DeliveryOptionDoesNotExist) {
                ResponseEntity.unprocessableEntity()
                        .body(grumpyResponse("Delivery option does not exist."))
            } catch (e: EstimateCostService.ScriptEvaluationError) {
                // Only this case puts the exception message into the response, so whatever the
                // script evaluation reports reaches the client.
                ResponseEntity.unprocessableEntity()
                        .body(grumpyResponse("An error occured while evaluating cost estimation script. Details: ${e.message}"))
            }
}
