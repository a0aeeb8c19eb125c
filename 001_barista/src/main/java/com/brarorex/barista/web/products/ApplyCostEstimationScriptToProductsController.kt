/*
 * Exposes one operator-only POST that hands the whole request to the cost-estimation service and
 * turns its two not-found failures into HTTP statuses.
 */
package com.brarorex.barista.web.products

import com.brarorex.barista.domain.product.ApplyCostEstimationScriptToProductsService
import com.brarorex.barista.domain.product.ApplyCostEstimationScriptToProductsService.CostEstimationScriptNotFound
import com.brarorex.barista.domain.product.ApplyCostEstimationScriptToProductsService.ProductNotFound
import org.springframework.http.MediaType.APPLICATION_JSON_VALUE
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.notFound
import org.springframework.http.ResponseEntity.ok
import org.springframework.http.ResponseEntity.unprocessableEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(
        value = ["/api/products/applyCostEstimationScripts"],
        consumes = [APPLICATION_JSON_VALUE],
        produces = [APPLICATION_JSON_VALUE],
)
class ApplyCostEstimationScriptToProductsController(
        private val service: ApplyCostEstimationScriptToProductsService,
) {

    @PostMapping
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(
            @RequestBody request: ApplyCostEstimationScriptToProductsRequest,
    ): ResponseEntity<Any> = try {
        service.invoke(request)
        ok(Unit)
    } catch (ex: CostEstimationScriptNotFound) {
        unprocessableEntity().build()
    } catch (ex: ProductNotFound) {
        notFound().build()
    }
}
