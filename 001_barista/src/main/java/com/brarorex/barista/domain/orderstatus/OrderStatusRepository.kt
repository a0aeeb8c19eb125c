/*
 * Spring Data JPA queries for a room's order statuses: lists ordered by position, optionally
 * filtered by the deleted flag, and counts of non-deleted statuses, optionally per type.
 */
package com.brarorex.barista.domain.orderstatus

import com.brarorex.barista.domain.room.Room
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

@Repository
interface OrderStatusRepository : JpaRepository<OrderStatus, Long>, OrderStatusRepositoryCustom {

    /**
     * Includes deleted statuses; the importer relies on this to find and undelete statuses that
     * were removed earlier.
     */
    @Query("select s from OrderStatus s where s.room.id = :roomId order by s.position asc")
    fun findByRoom(roomId: Long?): List<OrderStatus>

    @Query("select s from OrderStatus s where s.room.id = :roomId and s.deleted = :deleted order by s.position asc")
    fun findByRoom(roomId: Long?, deleted: Boolean): List<OrderStatus>

    @Query("select count(s) from OrderStatus s where s.room = :room and s.type = :type and s.deleted = false")
    fun countNonDeleted(room: Room, type: OrderStatusType): Long

    @Query("select count(s) from OrderStatus s where s.room = :room and s.deleted = false")
    fun countNonDeleted(room: Room): Long
}
