/*
 * Checks a modification request, applies it to an existing product and saves it in one
 * transaction, returning the saved entity. An invalid request is rejected before any lookup, and
 * an unknown id raises ProductNotFoundException.
 */
package com.brarorex.barista.domain.product

import com.brarorex.barista.web.products.ModifyProductRequest

import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ModifyProductService(
    private val repository: ProductRepository
) {
    @Transactional
    @Throws(ProductNotFoundException::class)
    operator fun invoke(id: Long, request: ModifyProductRequest): Product {
        if (request.isNotValid()) throw InvalidRequest()

        val product = repository.findOne(id) ?: throw ProductNotFoundException(id)
        product.modify(request)
        return repository.save(product)
    }

    class InvalidRequest : RuntimeException()
}
