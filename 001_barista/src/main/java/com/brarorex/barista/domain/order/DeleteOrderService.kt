/*
 * Deletes an order still in the New state together with its comments and notifications, all inside
 * one transaction so a failure part-way removes nothing.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.domain.comment.CommentRepository
import com.brarorex.barista.domain.ordernotification.OrderNotificationRepository
import com.brarorex.barista.domain.orderstatus.OrderStatusType
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class DeleteOrderService(
    private val orderRepository: OrderRepository,
    private val commentRepository: CommentRepository,
    private val orderNotificationRepository: OrderNotificationRepository
) {

    @Transactional
    operator fun invoke(id: Long) = orderRepository.findById(id).orElseThrow { OrderNotFound() }.run {
        if (status.type != OrderStatusType.New) throw OrderCannotBeDeleted()
        // Comments and notifications reference the order by id, so they are removed before the
        // order itself.
        commentRepository.deleteByOrderId(this.id)
        orderNotificationRepository.deleteByOrderId(this.id)
        orderRepository.delete(this)
    }

    class OrderNotFound : RuntimeException()

    class OrderCannotBeDeleted : RuntimeException("Only orders with status type '${OrderStatusType.New}' can be deleted.")

}
