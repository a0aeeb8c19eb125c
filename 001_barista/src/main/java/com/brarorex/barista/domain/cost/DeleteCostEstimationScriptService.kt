/*
 * Deletes a cost estimation script by id in one transaction, and refuses when a product still uses
 * it.
 */
package com.brarorex.barista.domain.cost

import com.brarorex.barista.domain.product.ProductRepository
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class DeleteCostEstimationScriptService(
    private val productRepository: ProductRepository,
    private val repository: CostEstimationScriptRepository
) {

    @Transactional
    operator fun invoke(id: Long) {
        // This check runs before the delete, so a script assigned to a product is never removed.
        if (productRepository.existsByCostEstimationScriptId(id)) {
            throw ScriptAssignedToProduct()
        }
        repository.deleteById(id)
    }

    class ScriptAssignedToProduct : RuntimeException()
}
