/*
 * Lists an order's comments for the current user. It first loads the order, then picks a query by
 * role: operators get every comment and the order's owner gets only external ones.
 */
package com.brarorex.barista.domain.comment

import com.brarorex.barista.domain.order.OrderRepository
import com.brarorex.barista.security.BaristaSecurityContext
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class CommentsService(
    private val commentRepository: CommentRepository,
    private val orderRepository: OrderRepository,
    private val securityContext: BaristaSecurityContext
) {

    @Transactional(readOnly = true)
    fun findComments(orderId: Long): List<Comment> {
        val order = orderRepository
            .findById(orderId)
            .orElseThrow { OrderNotFound() }
        // The order is looked up first, so a missing order always raises OrderNotFound, even for a
        // caller who would be refused. Any other user gets UnauthorizedAccess.
        return when {
            securityContext.user().isInRole("OPERATOR") -> commentRepository.find(orderId)
            order.user.id == securityContext.userId() -> commentRepository.findExternal(orderId)
            else -> throw UnauthorizedAccess()
        }
    }

    class OrderNotFound : RuntimeException()

    class UnauthorizedAccess : RuntimeException()
}
