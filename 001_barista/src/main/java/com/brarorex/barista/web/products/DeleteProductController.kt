/*
 * Soft-deletes a product by id on an operator-only DELETE to /api/products/{id}.
 */
package com.brarorex.barista.web.products

import com.brarorex.barista.domain.product.ProductRepository
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.ok
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api/products/{id}")
class DeleteProductController(
        private val repository: ProductRepository,
) {
    @DeleteMapping
    @PreAuthorize("hasRole('OPERATOR')")
    operator fun invoke(@PathVariable id: Long): ResponseEntity<Any> {
        // There is no existence check here, so the reply is an empty 200 whenever softDelete
        // returns; exceptions it throws are not caught.
        repository.softDelete(id)
        return ok().build()
    }
}
