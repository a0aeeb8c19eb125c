/*
 * Counts the non-deleted products of a room by the visibility set in their definitions.
 */
package com.brarorex.barista.domain.product

import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ProductsPublishedService(
    private val productRepository: ProductRepository
) {

    @Transactional(readOnly = true)
    fun countPublished(roomId: Long): Int = count(roomId, ProductVisibility.PUBLISHED)

    @Transactional(readOnly = true)
    fun countDrafts(roomId: Long): Int = count(roomId, ProductVisibility.DRAFT)

    private fun count(roomId: Long, visibility: ProductVisibility): Int =
        productRepository.findByRoom(roomId).count { it.definition.productVisibility == visibility }
}
