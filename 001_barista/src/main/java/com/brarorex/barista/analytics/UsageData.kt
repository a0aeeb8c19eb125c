/*
 * Holds one room's usage snapshot, built and posted by UsageDataUploader: an organization, a
 * hashed room id, a published flag and counts.
 */
package com.brarorex.barista.analytics

/**
 * Order counts appear as totals plus last-day and last-week windows for each status.
 */
data class UsageData(
    val organizationId: String,
    val roomId: String,
    val roomPublished: Boolean,
    val deliveryOptionsCount: Long,
    val statusesNewCount: Long,
    val statusesInProgressCount: Long,
    val statusesCompletedCount: Long,
    val ordersNewCount: Long,
    val ordersInProgressCount: Long,
    val ordersCompletedCount: Long,
    val ordersNewLastDayCount: Long,
    val ordersNewLastWeekCount: Long,
    val ordersInProgressLastDayCount: Long,
    val ordersInProgressLastWeekCount: Long,
    val ordersCompletedLastDayCount: Long,
    val ordersCompletedLastWeekCount: Long,
    val usersCount: Long,
    val usersWithOrders: Long
)
