/*
 * Updates a stored cost estimation script in one transaction. The request is validated before any
 * lookup, then the script is loaded by id, modified in place and saved.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.web.cost.ModifyCostEstimationScriptRequest
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ModifyCostEstimationScriptService(private val repository: CostEstimationScriptRepository) {

    @Transactional
    operator fun invoke(
        id: Long,
        request: ModifyCostEstimationScriptRequest,
    ): CostEstimationScript {

        request.validate()

        val script =
            repository.findById(id).orElseThrow {
                CostEstimationScriptNotFound("Cost estimation script not found with id = $id")
            }

        script.modify(request)

        return repository.save(script)
    }

    class CostEstimationScriptNotFound(message: String) : RuntimeException(message)
}
