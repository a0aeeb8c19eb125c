/*
 * Backs up the database and then deletes orders older than a retention window, running
 * asynchronously and allowing only one run at a time. backupAndPrune resolves the retention,
 * computes a cutoff and returns early when nothing is old enough. Otherwise it takes a zip backup
 * before pruneOrders removes orders in fixed-size batches, each in its own transaction. After any
 * rows are removed, tables are compressed and an OrdersUpdatedEvent is published. An optional
 * SecurityContext is installed for the run and the previous one is restored afterwards.
 */
package com.brarorex.barista.domain.backup

import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.domain.comment.CommentRepository
import com.brarorex.barista.domain.order.OrderRepository
import com.brarorex.barista.domain.order.events.OrdersUpdatedEvent
import com.brarorex.barista.domain.ordernotification.OrderNotificationRepository
import com.brarorex.barista.security.BaristaPrincipal
import mu.KotlinLogging
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.PageRequest
import org.springframework.scheduling.annotation.Async
import org.springframework.security.core.context.SecurityContext
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service
import org.springframework.transaction.support.TransactionTemplate
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

@Service
class DatabasePruneService(
    private val databaseBackupService: DatabaseBackupService,
    private val commentRepository: CommentRepository,
    private val orderNotificationRepository: OrderNotificationRepository,
    private val orderRepository: OrderRepository,
    private val transactionTemplate: TransactionTemplate,
    private val eventPublisher: ApplicationEventPublisher = ApplicationEventPublisher { },
    private val applicationSettings: ApplicationSettings = ApplicationSettings(),
) {
    private val log = KotlinLogging.logger {}
    // Shared across all callers; set while a run is active so that overlapping calls are rejected
    // rather than queued.
    private val pruneInProgress = AtomicBoolean(false)

    val isPruneInProgress: Boolean
        get() = pruneInProgress.get()

    companion object {
        // Maximum orders fetched per batch, and also the chunk size for deleting job files and
        // customs.
        const val DEFAULT_PRUNE_BATCH_SIZE = 500
    }

    // backupFile is null and prunedOrdersCount is 0 when the run is skipped because no order is
    // old enough.
    data class PruneResult(
        val backupFile: Path?,
        val prunedOrdersCount: Int,
    )

    @Async
    fun backupAndPrune(
        retentionDays: Long? = null,
        securityContext: SecurityContext? = null,
    ): CompletableFuture<PruneResult> {
        /**
         * Atomic test-and-set: a call made while another run is active completes at once with a
         * null value, with no backup or prune.
         */
        if (!pruneInProgress.compareAndSet(false, true)) {
            log.warn { "Database backup and prune is already in progress; skipping concurrent request." }
            return CompletableFuture.completedFuture(null)
        }

        /**
         * Captured so the finally block can put back the caller thread's original context after a
         * supplied one was installed.
         */
        val previousSecurityContext = SecurityContextHolder.getContext()
        if (securityContext != null) {
            SecurityContextHolder.setContext(securityContext)
        }

        return try {
            // An explicit argument overrides the configured setting; values below 1 throw
            // IllegalArgumentException, which is logged and rethrown below.
            val effectiveRetentionDays = retentionDays ?: applicationSettings.orderRetentionDays
            require(effectiveRetentionDays >= 1) {
                "order-retention-days must be at least 1, but was $effectiveRetentionDays"
            }

            log.info { "Starting asynchronous database backup and prune." }
            // The cutoff is the start of today in the system zone, minus the retention: with 30
            // days, orders submitted from local midnight 30 days ago onward are kept.
            val cutoff =
                ZonedDateTime
                    .now(ZoneId.systemDefault())
                    .truncatedTo(ChronoUnit.DAYS)
                    .minusDays(effectiveRetentionDays)
                    .toInstant()

            // The early return still passes through finally, so the flag is cleared and the
            // context restored.
            if (!orderRepository.existsBySubmittedBefore(cutoff)) {
                log.info {
                    "No orders older than $effectiveRetentionDays days (submitted before $cutoff) found; " +
                        "skipping database backup and prune."
                }
                return CompletableFuture.completedFuture(PruneResult(null, 0))
            }

            // The backup runs first, so if it throws, no order has been deleted.
            val backupZipPath = databaseBackupService.backupDatabaseToZip()
            val prunedOrdersCount = pruneOrders(effectiveRetentionDays, cutoff)
            log.info { "Database backup and prune completed successfully. Backup saved to '$backupZipPath'." }
            CompletableFuture.completedFuture(PruneResult(backupZipPath, prunedOrdersCount))
        } catch (e: Exception) {
            log.error(e) { "Unexpected error occurred during asynchronous database backup and prune." }
            throw e
        } finally {
            // Cleared on every exit path, including exceptions, so a failed run does not block
            // later ones.
            pruneInProgress.set(false)
            // Restores only when a different context was installed by this call.
            if (securityContext != null && previousSecurityContext !== securityContext) {
                SecurityContextHolder.setContext(previousSecurityContext)
            }
        }
    }

    private fun pruneOrders(
        retentionDays: Long,
        cutoff: Instant,
    ): Int {
        // Always page 0: each batch's rows are deleted before the next query, so the same first
        // page yields the next oldest set.
        val batchPage = PageRequest.of(0, DEFAULT_PRUNE_BATCH_SIZE)

        log.info { "Pruning orders older than $retentionDays days (submitted before $cutoff)." }
        var totalPrunedOrdersCount = 0
        // Holds the last batch's IDs; if a delete silently failed, the same IDs would come back
        // and the loop would never end.
        var previousBatchIds: Set<Long> = emptySet()
        try {
            do {
                val batchPrunedOrdersCount =
                    transactionTemplate.execute {
                        val orderIds = orderRepository.findIdsBySubmittedBefore(cutoff, batchPage)
                        if (orderIds.isEmpty()) return@execute 0
                        // Safety check: if the DB returns order IDs from the previous iteration,
                        // abort to avoid an infinite loop.
                        if (orderIds.any { it in previousBatchIds }) {
                            error(
                                "Prune batch returned order IDs that were already processed in the previous batch; " +
                                    "aborting to prevent an infinite loop.",
                            )
                        }

                        // Linked IDs are read through the orders before those rows are removed,
                        // because afterwards the links can no longer be found.
                        val jobFileIds = orderRepository.findJobFileIdsByOrderIds(orderIds).distinct()
                        val costEstimateIds = orderRepository.findCostEstimateIdsByOrderIds(orderIds).distinct()
                        val bindingIds = orderRepository.findBindingIdsByOrderIds(orderIds).distinct()
                        val customIds = orderRepository.findCustomIdsByOrderIds(orderIds).distinct()

                        // Delete references and rows in FK-safe order.
                        commentRepository.deleteByOrderIds(orderIds)
                        orderNotificationRepository.deleteByOrderIds(orderIds)
                        orderRepository.deleteOrderJobFilesByOrderIds(orderIds)
                        orderRepository.deleteByIds(orderIds)

                        // Job files go after the order–job-file links that referenced them;
                        // chunking keeps each IN list at 500 even when one batch links to more
                        // files.
                        if (jobFileIds.isNotEmpty()) {
                            jobFileIds.chunked(DEFAULT_PRUNE_BATCH_SIZE).forEach { chunk ->
                                orderRepository.deleteJobFilesByIds(chunk)
                            }
                        }
                        if (costEstimateIds.isNotEmpty()) {
                            // Items are removed before their parent estimates, as are attributes
                            // before bindings below.
                            orderRepository.deleteCostEstimateItemsByCostEstimateIds(costEstimateIds)
                            orderRepository.deleteCostEstimatesByIds(costEstimateIds)
                        }
                        if (bindingIds.isNotEmpty()) {
                            orderRepository.deleteBindingAttributesByBindingIds(bindingIds)
                            orderRepository.deleteBindingsByIds(bindingIds)
                        }
                        if (customIds.isNotEmpty()) {
                            // Custom fields are deleted before their customs within each chunk of
                            // 500.
                            customIds.chunked(DEFAULT_PRUNE_BATCH_SIZE).forEach { chunk ->
                                orderRepository.deleteCustomFieldsByCustomIds(chunk)
                                orderRepository.deleteCustomsByIds(chunk)
                            }
                        }
                        previousBatchIds = orderIds.toSet()

                        orderIds.size
                    }
                // A batch that finds no orders ends the loop without adding to the total.
                if (batchPrunedOrdersCount == 0) break
                totalPrunedOrdersCount += batchPrunedOrdersCount
            } while (batchPrunedOrdersCount >= DEFAULT_PRUNE_BATCH_SIZE)
        } finally {
            // Reclaim the disk space freed by the pruned rows and notify listeners of the change.
            // This must run even if a prune batch failed partway through, since any batches
            // committed before the failure were already pruned.
            if (totalPrunedOrdersCount > 0) {
                // Wrapped so a failure here only logs, never hiding an exception from a batch or
                // replacing the returned count.
                runCatching {
                    databaseBackupService.compressPrunedTables()
                }.onFailure { e ->
                    log.warn(e) { "Failed to compress pruned database tables to reclaim disk space." }
                }
                runCatching {
                    // Reads the principal while the context installed by backupAndPrune is still
                    // active, since it is restored only after pruneOrders returns.
                    eventPublisher.publishEvent(OrdersUpdatedEvent(currentPrincipalExternalId(), true))
                }.onFailure { e ->
                    log.warn(e) { "Failed to publish OrdersUpdatedEvent after pruning orders." }
                }
            }
        }

        log.info { "Pruned $totalPrunedOrdersCount order(s)." }
        return totalPrunedOrdersCount
    }

    // Yields 0 when there is no authentication or the principal is not a BaristaPrincipal.
    private fun currentPrincipalExternalId(): Long =
        (SecurityContextHolder.getContext().authentication?.principal as? BaristaPrincipal)?.externalId ?: 0L
}
