/*
 * Stores orders and answers the lookups and per-room counts around them, and supplies the steps
 * for purging old orders in batches. A purge pages order ids oldest first with
 * findIdsBySubmittedBefore. It then reads the linked job file, cost estimate, binding and custom
 * ids, which must happen before deleteByIds removes the rows they come from. After that it deletes
 * join and child rows ahead of the rows they point to.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.domain.jobfile.JobFile
import com.brarorex.barista.domain.orderstatus.OrderStatusType
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.web.orders.requests.views.OrderView
import jakarta.persistence.LockModeType
import java.time.Instant
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Lock
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param

interface OrderRepository : JpaRepository<Order, Long>, JpaSpecificationExecutor<Order> {
    /**
     * Takes a write lock on the row, held until the surrounding transaction ends, so concurrent
     * updates to one order are serialised; returns null when no order has that id.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select o from Order o where o.id = :id")
    fun findOneForUpdate(@Param("id") id: Long?) : Order?
    fun findByUserIdAndRoomIdOrderByStatusUpdatedDesc(userId: Long, roomId: Long) : List<OrderView>

    /**
     * Matches the order whose jobFiles collection contains the given file; the nullable single
     * result means no owning order yields null.
     */
    @Query("select o from Order o where :jobFile member of o.jobFiles")
    fun findOneWithJobFile(@Param("jobFile") jobFile: JobFile): Order?

    @Query("select count(o) from Order o where o.room = :room and o.status.type = :status")
    fun countByStatusType(
        @Param("room") room: Room,
        @Param("status") status: OrderStatusType
    ): Long

    /**
     * The comparison is strict, so an order whose last activity equals the given instant is not
     * counted.
     */
    @Query(
        "select count(o) from Order o where o.room = :room and o.status.type = :status " +
        "and o.lastActivity > :lastActivity"
    )
    fun countByStatusTypeAndLastActivityAfter(
        @Param("room") room: Room,
        @Param("status") status: OrderStatusType,
        @Param("lastActivity") lastActvity: Instant
    ): Long

    fun countByRoom(room: Room): Long

    fun existsBySubmittedBefore(submitted: Instant): Boolean

    /**
     * Sorting by submitted and then by id gives a stable order even when timestamps tie, so each
     * page from the Pageable is a predictable, bounded batch.
     */
    @Query("select o.id from Order o where o.submitted < :submitted order by o.submitted asc, o.id asc")
    fun findIdsBySubmittedBefore(
        @Param("submitted") submitted: Instant,
        pageable: Pageable
    ): List<Long>

    /**
     * Reads the join table directly, so no order entities or job file collections are loaded.
     */
    @Query(
        value = "select \"job_file_id\" from \"order_job_files\" where \"order_id\" in (:orderIds)",
        nativeQuery = true
    )
    fun findJobFileIdsByOrderIds(@Param("orderIds") orderIds: Collection<Long>): List<Long>

    @Query("select o.costEstimate.id from Order o where o.id in :orderIds and o.costEstimate is not null")
    fun findCostEstimateIdsByOrderIds(@Param("orderIds") orderIds: Collection<Long>): List<Long>

    @Query("select o.binding.id from Order o where o.id in :orderIds and o.binding is not null")
    fun findBindingIdsByOrderIds(@Param("orderIds") orderIds: Collection<Long>): List<Long>

    /**
     * Gathers both custom references of each order into one id list, skipping nulls; union all
     * keeps repeats rather than merging them.
     */
    @Query(
        value = """
            select "custom_id" from "order" where "id" in (:orderIds) and "custom_id" is not null
            union all
            select "custom_operator_only_id" from "order" where "id" in (:orderIds) and "custom_operator_only_id" is not null
        """,
        nativeQuery = true
    )
    fun findCustomIdsByOrderIds(@Param("orderIds") orderIds: Collection<Long>): List<Long>

    /**
     * Must run before deleteJobFilesByIds, because that query's NOT EXISTS check still sees these
     * join rows and would keep every job file they reference.
     */
    @Modifying
    @Query(value = "delete from \"order_job_files\" where \"order_id\" in (:orderIds)", nativeQuery = true)
    fun deleteOrderJobFilesByOrderIds(@Param("orderIds") orderIds: Collection<Long>)

    /**
     * Bulk JPQL deletes skip entity cascades and leave already-loaded entities in the persistence
     * context untouched, so dependent rows are removed by the separate queries here.
     */
    @Modifying
    @Query("delete from Order o where o.id in :orderIds")
    fun deleteByIds(@Param("orderIds") orderIds: Collection<Long>)

    // NOT EXISTS guard: only delete job files orphaned by this batch, never one an out-of-scope order still references.
    @Modifying
    @Query(
        value = """
            delete from "job_file"
            where "id" in (:jobFileIds)
              and not exists (
                  select 1 from "order_job_files" ojf where ojf."job_file_id" = "job_file"."id"
              )
        """,
        nativeQuery = true
    )
    fun deleteJobFilesByIds(@Param("jobFileIds") jobFileIds: Collection<Long>)

    /**
     * Removes the items first so that no items are left pointing at cost estimates that
     * deleteCostEstimatesByIds removes.
     */
    @Modifying
    @Query(value = "delete from \"cost_estimate_item\" where \"cost_estimate_id\" in (:costEstimateIds)", nativeQuery = true)
    fun deleteCostEstimateItemsByCostEstimateIds(@Param("costEstimateIds") costEstimateIds: Collection<Long>)

    @Modifying
    @Query("delete from CostEstimate ce where ce.id in :costEstimateIds")
    fun deleteCostEstimatesByIds(@Param("costEstimateIds") costEstimateIds: Collection<Long>)

    /**
     * Runs ahead of deleteBindingsByIds so that no attributes are left pointing at a binding that
     * is gone.
     */
    @Modifying
    @Query(value = "delete from \"binding_attribute\" where \"binding_id\" in (:bindingIds)", nativeQuery = true)
    fun deleteBindingAttributesByBindingIds(@Param("bindingIds") bindingIds: Collection<Long>)

    @Modifying
    @Query("delete from Binding b where b.id in :bindingIds")
    fun deleteBindingsByIds(@Param("bindingIds") bindingIds: Collection<Long>)

    /**
     * Clears the fields ahead of deleteCustomsByIds, which removes the custom rows they belong to.
     */
    @Modifying
    @Query(value = "delete from \"custom_field\" where \"custom_id\" in (:customIds)", nativeQuery = true)
    fun deleteCustomFieldsByCustomIds(@Param("customIds") customIds: Collection<Long>)

    @Modifying
    @Query("delete from CustomBase c where c.id in :customIds")
    fun deleteCustomsByIds(@Param("customIds") customIds: Collection<Long>)
}
