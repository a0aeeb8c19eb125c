/*
 * Applies an update to an existing cost estimation script for OPERATOR callers. The path id and
 * the request body go to the modify service, and its result is returned with 200. The service's
 * known exceptions are turned into status codes.
 */
package com.brarorex.barista.web.cost

import com.brarorex.barista.domain.cost.ModifyCostEstimationScriptService
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/costEstimationScripts"], consumes = ["application/json"], produces = ["application/json"])
class ModifyCostEstimationScriptController(
        private val service: ModifyCostEstimationScriptService) {

    @PostMapping("/{id}")
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(
            @PathVariable("id") id: Long,
            @RequestBody request: ModifyCostEstimationScriptRequest): ResponseEntity<Any> =
            try {
                // A missing script maps to an empty 404. InvalidRequest, the type thrown by the
                // request's validate(), maps to an empty 400.
                ResponseEntity.ok(service(id, request))
            } catch (e: ModifyCostEstimationScriptService.CostEstimationScriptNotFound) {
                ResponseEntity.notFound().build<Any>()
            } catch (e: ModifyCostEstimationScriptRequest.InvalidRequest) {
                ResponseEntity.badRequest().build<Any>()
            }
}
