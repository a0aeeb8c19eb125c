/*
 * Serves one cost estimation script as JSON to callers with the OPERATOR role. The repository
 * looks up the id from the path. If the script is found, the assembler turns it into a resource
 * and it is returned with 200; if not, the response is an empty 404.
 */
package com.brarorex.barista.web.cost

import com.brarorex.barista.domain.cost.CostEstimationScriptRepository
import com.brarorex.barista.web.cost.resources.CostEstimationScriptResource
import com.brarorex.barista.web.cost.resources.CostEstimationScriptResourceAssembler
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/costEstimationScripts"], produces = ["application/json"])
class CostEstimationScriptController(
        private val repository: CostEstimationScriptRepository
) {
    @GetMapping("/{id}")
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(
            @PathVariable("id") id: Long,
            resourceAssembler: CostEstimationScriptResourceAssembler): ResponseEntity<CostEstimationScriptResource> =
            repository.findById(id).map {
                ResponseEntity
                        .ok()
                        .body(resourceAssembler.toModel(it))
            }.orElseGet {
                ResponseEntity.notFound().build()
            }
}
