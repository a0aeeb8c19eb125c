/*
 * Creates an order in a room from a submit request within one transaction. invoke checks
 * operator-only fields, loads the product and room, and enforces the sandbox order cap. It then
 * resolves the owning user and the room's default status, and for non-operators checks the claimed
 * page counts against the stored analysis. Finally it builds the order, tries a cost estimate,
 * saves the order and starts the submitted-order email.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.domain.cost.EstimateCostService
import com.brarorex.barista.domain.jobfile.JobFileRepository
import com.brarorex.barista.domain.jobfile.PageAnalysis
import com.brarorex.barista.domain.orderstatus.OrderStatusRepository
import com.brarorex.barista.domain.product.ProductNotFoundException
import com.brarorex.barista.domain.product.ProductRepository
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.room.RoomNotFoundException
import com.brarorex.barista.domain.room.RoomRepository
import com.brarorex.barista.domain.user.UserNotFoundException
import com.brarorex.barista.domain.user.UserService
import com.brarorex.barista.domain.user.UserServiceException
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.orders.requests.SubmitOrderRequest
import mu.KLogger
import mu.KotlinLogging
import org.springframework.hateoas.server.mvc.BasicLinkBuilder
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class SubmitOrderService(
    private val orderRepository: OrderRepository,
    private val roomRepository: RoomRepository,
    private val jobFileRepository: JobFileRepository,
    private val userService: UserService,
    private val orderStatusRepository: OrderStatusRepository,
    private val productRepository: ProductRepository,
    private val orderSubmitNotificationService: OrderSubmittedNotificationService,
    private val estimateCostService: EstimateCostService
) {
    private val log: KLogger = KotlinLogging.logger {}

    @Transactional
    @Throws(
        InvalidOrderException::class,
        UserServiceException::class,
        UserNotFoundException::class,
        ProductNotFoundException::class,
        RoomNotFoundException::class,
        SandboxOrdersLimitReachedException::class
    )
    operator fun invoke(
        roomId: Long,
        request: SubmitOrderRequest,
        principal: BaristaPrincipal
    ): Order {
        // Only operators may submit for another user or set customOperatorOnly; anyone else who
        // sets either field gets UnauthorizedOperation.
        if (principal.isNotInRole("OPERATOR") && (request.userId != null || request.customOperatorOnly != null)) {
            log.warn { "${principal.username} is not authorized to submit $request." }
            throw UnauthorizedOperation()
        }

        val product = productRepository.findById(request.productId).orElse(null)
            ?: throw ProductNotFoundException(request.productId)

        val room = roomRepository.find(roomId) ?: throw RoomNotFoundException("Room not found with id = $roomId")

        if (room.type == Room.Type.SANDBOX) {
            // Sandbox rooms hold at most five orders; with 5 already saved, the next submission
            // throws SandboxOrdersLimitReachedException.
            if (orderRepository.countByRoom(room) >= 5) {
                throw SandboxOrdersLimitReachedException()
            }
        }

        // Without a userId, the order belongs to the caller, identified by principal.externalId.
        val user = request.userId ?: principal.externalId
        val owner = userService.find(user)
        // A room with no default status fails here with IllegalStateException.
        val status = orderStatusRepository.findDefault(roomId) ?: error("Default order status not found for room $roomId")
        val jobFiles = jobFileRepository.findAllById(request.jobFiles.map { it.id })

        if (principal.isNotInRole("OPERATOR")) {
            jobFiles.forEach { f ->
                request.jobFiles.firstOrNull { it.id == f.id }?.let {
                    // When analysis succeeded, a non-operator's pageMetadata must match both
                    // stored counts, so claiming 2 colour pages against an analysed 3 is rejected.
                    // Files without metadata, or whose analysis did not succeed, pass this check.
                    if (it.pageMetadata != null && f.pageAnalysis.status == PageAnalysis.Status.SUCCESS
                        && !(it.pageMetadata.colorPages == f.pageAnalysis.colorPages
                            && it.pageMetadata.grayscalePages == f.pageAnalysis.grayscalePages)
                    ) {
                        log.warn { "${principal.username} is not authorized to submit $request." }
                        throw UnauthorizedOperation()
                    }
                }
            }
        }

        val order = Order(request, room, product, owner!!, status, jobFiles)
        // A failed estimate is only logged, so the order is still saved without an estimate from
        // this call.
        try {
            order.costEstimate = estimateCostService(order)
        } catch (e: Exception) {
            log.warn { "Cost estimation failed. Details: ${e.message ?: e.toString()}" }
        }
        orderRepository.save(order)

        // The base URL is read from the current request mapping here, on the request thread,
        // before the email work starts asynchronously.
        val baseUrl = BasicLinkBuilder.linkToCurrentMapping().toString()
        orderSubmitNotificationService.process(order, baseUrl)

        return order
    }

    /**
     * Thrown for operator-only fields set by non-operators and for page counts that disagree with
     * the stored analysis.
     */
    class UnauthorizedOperation : java.lang.RuntimeException()

}
