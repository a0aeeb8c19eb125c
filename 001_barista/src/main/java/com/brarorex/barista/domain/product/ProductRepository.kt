/*
 * Spring Data JPA repository for products that treats the deleted flag as a soft delete. The
 * lookups and the count skip deleted rows, and softDelete sets the flag instead of removing the
 * row.
 */
package com.brarorex.barista.domain.product

import com.brarorex.barista.domain.room.Room

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
interface ProductRepository : JpaRepository<Product, Long> {

    @Query("select p from Product p where p.deleted = false and p.room.id = :roomId order by p.name asc")
    fun findByRoom(@Param("roomId") roomId: Long): List<Product>

    @Query("select p from Product p where p.id = :id and p.deleted = false")
    fun findOne(@Param("id") id: Long): Product?

    @Query("select count(p) from Product p where p.room = :room and p.deleted = false")
    fun countNonDeleted(room: Room): Long

    /**
     * This query is derived from the method name and has no deleted filter. Because softDelete
     * also nulls the script reference, soft-deleted products do not match.
     */
    fun existsByCostEstimationScriptId(costEstimationScriptId: Long): Boolean

    @Modifying @Transactional @Query("update Product p set p.deleted = true, p.costEstimationScript = null where p.id = :id")
    fun softDelete(@Param("id") id: Long)
}
