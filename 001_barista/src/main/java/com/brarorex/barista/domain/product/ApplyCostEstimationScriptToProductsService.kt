/*
 * Assigns one cost estimation script to every product listed in a request, or clears it when the
 * request's script id is null, all in one transaction. Each product id is handled in turn: the
 * product is loaded, the script is loaded and matched to the product's room, and then the product
 * is updated and saved. A missing product, missing script or room mismatch throws, which aborts
 * the whole batch.
 */
package com.brarorex.barista.domain.product

import com.brarorex.barista.domain.cost.CostEstimationScriptRepository
import com.brarorex.barista.web.products.ApplyCostEstimationScriptToProductsRequest

import jakarta.transaction.Transactional

import org.springframework.stereotype.Service

@Service
class ApplyCostEstimationScriptToProductsService(
    private val costEstimationScriptRepository: CostEstimationScriptRepository,
    private val productRepository: ProductRepository
) {
    @Transactional
    operator fun invoke(request: ApplyCostEstimationScriptToProductsRequest) {
        request.productIds.forEach {
            apply(request.costEstimationScriptId, it)
        }
    }

    private fun apply(costEstimationScriptId: Long?, productId: Long) {
        val product = productRepository.findById(productId).orElseThrow { ProductNotFound() }
        // A script whose room is null or is not the product's room is reported exactly like a
        // missing script id.
        val script = costEstimationScriptId?.let {
            costEstimationScriptRepository.findById(it).orElseThrow { CostEstimationScriptNotFound() }
                .takeIf { script -> script.room?.id == product.room.id }
                ?: throw CostEstimationScriptNotFound()
        }

        product.updateCostEstimationScript(script)
        productRepository.save(product)
    }

    class ProductNotFound : RuntimeException()

    class CostEstimationScriptNotFound : RuntimeException()
}
