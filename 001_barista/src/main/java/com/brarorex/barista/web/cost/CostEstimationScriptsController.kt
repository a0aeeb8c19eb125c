/*
 * Lists the cost estimation scripts that belong to one room, for OPERATOR callers. The repository
 * filters by the room id from the path and applies the requested sort. The assembler wraps the
 * results in a collection model, which is returned with 200.
 */
package com.brarorex.barista.web.cost

import com.brarorex.barista.domain.cost.CostEstimationScriptRepository
import com.brarorex.barista.web.cost.resources.CostEstimationScriptSummaryResourceAssembler
import org.springframework.data.domain.Sort
import org.springframework.data.web.SortDefault
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(value = ["/api/rooms/{id}/costEstimationScripts"], produces = ["application/json"])
class CostEstimationScriptsController(
    private val costEstimationScriptRepository: CostEstimationScriptRepository
) {
    /**
     * Without a sort parameter the list is ordered by name, ascending. There is no 404 branch, so
     * whatever findByRoomId returns, even nothing, is sent with 200.
     */
    @GetMapping
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(
        @PathVariable("id") id: Long,
        resourceAssembler: CostEstimationScriptSummaryResourceAssembler,
        @SortDefault("name", direction = Sort.Direction.ASC) sort: Sort
    ): ResponseEntity<Any> = costEstimationScriptRepository.findByRoomId(id, sort).let {
            ResponseEntity.ok().body(resourceAssembler.toCollectionModel(it))
        }
}
