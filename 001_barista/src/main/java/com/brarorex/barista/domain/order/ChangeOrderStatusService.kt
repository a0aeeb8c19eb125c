/*
 * Moves an order to another status in one transaction, then may send a status-updated message and
 * always records a STATUS_CHANGED notification attributed to the caller. Both the order and the
 * target status are looked up by id, and a missing one raises the matching nested exception. The
 * order is saved before either notification is produced, so both work from the already-changed
 * order.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.domain.ordernotification.CreateOrderNotificationService
import com.brarorex.barista.domain.ordernotification.OrderNotification
import com.brarorex.barista.domain.orderstatus.OrderStatusRepository
import com.brarorex.barista.domain.orderstatus.OrderStatusType
import com.brarorex.barista.domain.user.UserRepository
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.orders.requests.ChangeOrderStatusRequest
import org.springframework.hateoas.server.mvc.BasicLinkBuilder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChangeOrderStatusService(
    private val orderRepository: OrderRepository,
    private val userRepository: UserRepository,
    private val orderStatusRepository: OrderStatusRepository,
    private val orderStatusUpdatedNotificationService: OrderStatusUpdatedNotificationService,
    private val createOrderNotificationService: CreateOrderNotificationService
) {

    @Transactional
    operator fun invoke(id: Long, request: ChangeOrderStatusRequest, principal: BaristaPrincipal): Order =
        orderRepository.findById(id).orElseThrow { OrderNotFound() }.run {
            // Captured before changeStatus, because afterwards status refers to the new value.
            val statusBefore = status
            val statusAfter = orderStatusRepository.findById(request.id).orElseThrow { StatusNotFound() }
            changeStatus(statusAfter)
            orderRepository.save(this)
            val shouldNotify = shouldSendNotification(statusBefore.type, status.type)
            if (shouldNotify) {
                // The link handed over is built from the mapping of the request now being handled.
                orderStatusUpdatedNotificationService.statusUpdated(this, BasicLinkBuilder.linkToCurrentMapping().toString())
            }
            // orElseThrow without a supplier throws NoSuchElementException when the principal has
            // no user row, and the transaction then rolls back.
            val invokedBy = userRepository.findById(principal.id).orElseThrow()
            createOrderNotificationService(OrderNotification.Type.STATUS_CHANGED, this, invokedBy)
            this
        }

    private fun shouldSendNotification(before: OrderStatusType, after: OrderStatusType) =
        when (after) {
            OrderStatusType.Completed -> before != OrderStatusType.Completed
            OrderStatusType.InProgress -> before == OrderStatusType.New
            else -> false
        }

    class OrderNotFound : RuntimeException()

    class StatusNotFound : RuntimeException()

}
