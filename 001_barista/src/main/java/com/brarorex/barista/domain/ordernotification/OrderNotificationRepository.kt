/*
 * Spring Data repository for notifications, mostly scoped by the room of each notification's
 * order. The reads page through a room's notifications, optionally filtered by status. The writes
 * are JPQL bulk updates and deletes that act on rows directly instead of on loaded entities.
 */
package com.brarorex.barista.domain.ordernotification

import com.brarorex.barista.domain.ordernotification.OrderNotification.Status
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

interface OrderNotificationRepository : JpaRepository<OrderNotification, Long> {

    @Query("select n from OrderNotification n where n.order.room.id = :roomId")
    fun find(@Param("roomId") roomId: Long, page: Pageable): Page<OrderNotification>

    @Query("select n from OrderNotification n where n.order.room.id = :roomId and n.status = :status")
    fun find(
        @Param("roomId") roomId: Long,
        @Param("status") status: Status,
        page: Pageable
    ): Page<OrderNotification>

    /**
     * flushAutomatically writes pending changes before the update. clearAutomatically empties the
     * persistence context afterwards, so no loaded notification keeps its old status.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update OrderNotification n set n.status = :status where n.id = :id")
    fun changeStatus(@Param("id") id: Long, @Param("status") status: Status)

    /**
     * The subquery selects the room's orders, so one statement updates notifications across all of
     * them.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        """
        update OrderNotification n set n.status = :status
        where n.order in (select o from Order o where o.room.id = :roomId)
        """
    )
    fun changeStatusByRoom(@Param("roomId") roomId: Long, @Param("status") status: Status)

    /**
     * Derived delete: Spring Data loads the matching notifications and removes them one at a time.
     */
    fun deleteByOrderId(orderId: Long)

    /**
     * This bulk delete neither flushes nor clears, so notifications already loaded in the
     * persistence context stay there.
     */
    @Modifying
    @Query("delete from OrderNotification n where n.order.id in :orderIds")
    fun deleteByOrderIds(@Param("orderIds") orderIds: Collection<Long>)
}
