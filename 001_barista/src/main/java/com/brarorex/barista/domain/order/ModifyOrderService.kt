/*
 * Applies a customer's or operator's edit to a row-locked order, then re-estimates cost, saves,
 * deletes removed files from the store and records a MODIFIED notification. Non-operators may edit
 * only their own New orders, may not set customOperatorOnly, and may not declare page counts that
 * disagree with a successful page analysis.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.domain.cost.EstimateCostService
import com.brarorex.barista.domain.jobfile.JobFileRepository
import com.brarorex.barista.domain.jobfile.JobFileStore
import com.brarorex.barista.domain.jobfile.PageAnalysis
import com.brarorex.barista.domain.ordernotification.CreateOrderNotificationService
import com.brarorex.barista.domain.ordernotification.OrderNotification
import com.brarorex.barista.domain.orderstatus.OrderStatusType
import com.brarorex.barista.domain.user.User
import com.brarorex.barista.domain.user.UserRepository
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.cost.EstimateCostRequest
import com.brarorex.barista.web.orders.requests.ModifyOrderRequest
import mu.KotlinLogging
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ModifyOrderService(
    private val repository: OrderRepository,
    private val userRepository: UserRepository,
    private val jobFileRepository: JobFileRepository,
    private val jobFileStore: JobFileStore,
    private val estimateCostService: EstimateCostService,
    private val createOrderNotificationService: CreateOrderNotificationService
) {

    private val log = KotlinLogging.logger {}

    @Transactional
    operator fun invoke(id: Long, request: ModifyOrderRequest, principal: BaristaPrincipal) =
        repository.findOneForUpdate(id)?.run {
            if (!principal.isInRole("OPERATOR") && user.id != principal.id) {
                throw UnauthorizedOperation()
            }
            val invokedBy: User? = userRepository.findById(principal.id).orElse(null)
            if (principal.isNotInRole("OPERATOR") && (request.customOperatorOnly != null || status.type != OrderStatusType.New))  {
                throw UnauthorizedOperation()
            }
            // Ids missing from the repository are simply absent from filesAdded.
            val filesAdded = jobFileRepository.findAllById(request.jobFilesAdded.map { it.id })
            if (principal.isNotInRole("OPERATOR")) {
                filesAdded.forEach { jobFile ->
                    val requestFile = request.jobFilesAdded.firstOrNull { it.id == jobFile.id }

                    // New files are checked against the analysis: analysed 3 colour and 5
                    // grayscale but declared 3 and 4 is rejected, while a pending or failed
                    // analysis lets any counts through.
                    if (requestFile?.pageMetadata != null
                        && jobFile.pageAnalysis.status == PageAnalysis.Status.SUCCESS
                        && (requestFile.pageMetadata.colorPages != jobFile.pageAnalysis.colorPages
                                || requestFile.pageMetadata.grayscalePages != jobFile.pageAnalysis.grayscalePages)) {
                        log.warn { "${principal.username} is not authorized to submit $request."}
                        throw UnauthorizedOperation()
                    }
                }
                // Files already on the order are likewise compared with the analysis, only when
                // analysis succeeded.
                jobFiles.forEach { jobFile ->
                    val requestFile = request.jobFilesModified.firstOrNull { it.id == jobFile.id }

                    if (requestFile?.pageMetadata != null
                        && jobFile.pageAnalysis.status == PageAnalysis.Status.SUCCESS
                        && (requestFile.pageMetadata.colorPages != jobFile.pageAnalysis.colorPages
                                || requestFile.pageMetadata.grayscalePages != jobFile.pageAnalysis.grayscalePages)) {
                        log.warn { "${principal.username} is not authorized to submit $request."}
                        throw UnauthorizedOperation()
                    }
                }
            }
            // Taken before modify so that only files this order held before the edit are deleted
            // from the store.
            val orderFileIds = jobFiles.map { it.id }.toSet()
            try {
                modify(request, filesAdded, invokedBy!!)
                // A failed estimate is logged and stored as a null costEstimate instead of
                // aborting the modification.
                runCatching {
                    estimateCostService(EstimateCostRequest(this))
                }.onFailure {
                    log.warn { "Cost estimation failed. Details: ${it.message ?: it.toString()}" }
                }.getOrNull().also {
                    costEstimate = it
                }
                repository.save(this)
                // Store deletion runs after save; ids absent from the repository are skipped.
                jobFileRepository.findAllById(request.jobFilesRemoved)
                    .filter { it.id in orderFileIds }
                    .forEach {
                        jobFileStore.delete(it)
                    }
                createOrderNotificationService(OrderNotification.Type.MODIFIED, this, invokedBy)
                this
            } catch (cause: InvalidOrderException) {
                // Any InvalidOrderException from the steps above becomes InvalidRequest; other
                // exceptions propagate unchanged.
                throw InvalidRequest()
            }
        } ?: throw OrderNotFound()

    class OrderNotFound : RuntimeException()

    class InvalidRequest : RuntimeException()

    class UnauthorizedOperation : RuntimeException()

}
