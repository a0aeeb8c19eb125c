/*
 * Deletes a cost estimation script by id for OPERATOR callers, passing the work to the delete
 * service.
 */
package com.brarorex.barista.web.cost

import com.brarorex.barista.domain.cost.DeleteCostEstimationScriptService
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/costEstimationScripts")
class DeleteCostEstimationScriptController(
        private val service: DeleteCostEstimationScriptService
) {
    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('OPERATOR')")
    fun invoke(@PathVariable("id") id: Long): ResponseEntity<Any> = try {
        // A completed service call answers 200 with a Unit body. If the service throws
        // ScriptAssignedToProduct, the caller gets an empty 422 instead.
        service(id)
        ResponseEntity.ok(Unit)
    } catch (e: DeleteCostEstimationScriptService.ScriptAssignedToProduct) {
        ResponseEntity.unprocessableEntity().build<Any>()
    }
}
