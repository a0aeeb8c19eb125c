/*
 * Creates a cost estimation script in a room for OPERATOR callers. The request and the room id go
 * to the submit service, and the assembler turns the script it returns into a resource. The
 * response is 201 with the resource as body and a Location header taken from the resource's self
 * link.
 */
package com.brarorex.barista.web.cost

import com.brarorex.barista.domain.cost.SubmitCostEstimationScriptService
import com.brarorex.barista.domain.room.RoomNotFoundException
import com.brarorex.barista.web.cost.resources.CostEstimationScriptResourceAssembler
import org.springframework.hateoas.IanaLinkRelations
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/rooms/{id}/costEstimationScripts"], consumes = ["application/json"], produces = ["application/json"])
class SubmitCostEstimationScriptController(private val service: SubmitCostEstimationScriptService) {

    @PostMapping
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(
            @PathVariable("id") id: Long,
            @RequestBody request: SubmitCostEstimationScriptRequest,
            assembler: CostEstimationScriptResourceAssembler
    ): ResponseEntity<Any> = try {
        service(request, id).let {
            val resource = assembler.toModel(it)
            // getRequiredLink throws if the assembler added no self link, so a 201 here always
            // carries a Location.
            ResponseEntity.created(resource.getRequiredLink(IanaLinkRelations.SELF).toUri()).body(resource)
        }
    } catch (e: RoomNotFoundException) {
        // An unknown room gives an empty 404, and a failed request validation gives an empty 400.
        ResponseEntity.notFound().build()
    } catch (e: SubmitCostEstimationScriptRequest.InvalidRequest) {
        ResponseEntity.badRequest().build()
    }
}
