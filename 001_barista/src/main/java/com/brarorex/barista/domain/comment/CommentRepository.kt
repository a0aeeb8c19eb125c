/*
 * Queries and bulk updates for comments. Lookups list an order's comments newest first, with or
 * without internal ones, or list comments earlier than a given one. Other methods set the email
 * status by id and delete the comments of one or many orders.
 */
package com.brarorex.barista.domain.comment

import com.brarorex.barista.domain.emailnotification.EmailNotificationStatus
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
interface CommentRepository : JpaRepository<Comment, Long> {

    @Query("select c from Comment c where c.order.id = :orderId order by c.submitted desc")
    fun find(@Param("orderId") orderId: Long): List<Comment>

    @Query("select c from Comment c where c.order.id = :orderId and c.internal = false order by c.submitted desc")
    fun findExternal(@Param("orderId") orderId: Long): List<Comment>

    /**
     * SpEL reads the given comment's internal flag, order and submit time. Only comments strictly
     * earlier and of the same internal or external kind match, so the comment itself and any ties
     * at the same instant are left out.
     */
    @Query(
        """
        select c from Comment c
        where c.internal = :#{#comment.internal}
          and c.order = :#{#comment.order}
          and c.submitted < :#{#comment.submitted}
        order by c.submitted desc
        """
    )
    fun findPrevious(@Param("comment") comment: Comment, page: Pageable): List<Comment>

    /**
     * This update bypasses the persistence context, so loaded Comment entities keep their old
     * status unless the caller also sets it on them.
     */
    @Modifying
    @Query("update Comment c set c.emailNotificationStatus = :status where c.id = :id")
    fun updateEmailNotificationStatus(@Param("id") id: Long, @Param("status") status: EmailNotificationStatus)

    /**
     * A derived delete, which Spring Data runs by loading the matching comments and removing each
     * one.
     */
    fun deleteByOrderId(orderId: Long)

    @Modifying
    @Query("delete from Comment c where c.order.id in :orderIds")
    fun deleteByOrderIds(@Param("orderIds") orderIds: Collection<Long>)
}
