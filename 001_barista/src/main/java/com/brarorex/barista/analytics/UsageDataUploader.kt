/*
 * Collects per-room usage counts from the repositories and posts them to an analytics endpoint.
 * upload fixes one time reference, maps each room from RoomRepository into a UsageData record,
 * then sends the list in one POST through a RestTemplate based on URL. The caller's organization
 * id is only stamped onto records and mixed into the room hash.
 */
package com.brarorex.barista.analytics

import com.google.common.hash.Hashing
import com.brarorex.barista.domain.deliveryoption.DeliveryOptionRepository
import com.brarorex.barista.domain.order.OrderRepository
import com.brarorex.barista.domain.orderstatus.OrderStatusRepository
import com.brarorex.barista.domain.orderstatus.OrderStatusType
import com.brarorex.barista.domain.room.Room
import com.brarorex.barista.domain.room.RoomRepository
import com.brarorex.barista.domain.user.UserRepository
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import mu.KotlinLogging
import org.springframework.boot.restclient.RestTemplateBuilder
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Service
import org.springframework.web.client.RestTemplate

private const val URL = "https://analytics.example/usage-data"

@Service
class UsageDataUploader(
    restTemplateBuilder: RestTemplateBuilder,
    private val roomRepository: RoomRepository,
    private val deliveryOptionRepository: DeliveryOptionRepository,
    private val orderStatusRepository: OrderStatusRepository,
    private val orderRepository: OrderRepository,
    private val userRepository: UserRepository
) {

    private val log = KotlinLogging.logger {}

    /**
     * Built once per service instance; a read timeout of 60 seconds bounds how long upload waits
     * for the response, while other settings come from the injected builder.
     */
    private val restTemplate: RestTemplate = restTemplateBuilder.baseUri(URL)
        .readTimeout(Duration.ofSeconds(60))
        .build()

    fun upload(organizationId: String) {
        // One Instant anchors both windows; for a now of 12:00, lastDay is 12:00 one day earlier,
        // since ChronoUnit.DAYS on an Instant is exactly 24 hours.
        val now = Instant.now()
        val lastDay = now.minus(1, ChronoUnit.DAYS)
        val lastWeek = now.minus(7, ChronoUnit.DAYS)

        // The hash input joins the two ids with a bar, and Guava's CRC32 HashCode prints as 8 hex
        // digits.
        val data = roomRepository.find().map { room ->
            // The room id is sent only as a hash combined with the organization id
            val roomHash = Hashing.crc32().hashString("$organizationId|${room.id}", StandardCharsets.UTF_8).toString()
            // Any type other than SANDBOX counts as published.
            val roomPublished = room.type != Room.Type.SANDBOX
            // A null delivery option count becomes 0; usersCount calls count() without the room,
            // so every record repeats the same total.
            UsageData(
                organizationId = organizationId,
                roomId = roomHash,
                roomPublished = roomPublished,
                deliveryOptionsCount = deliveryOptionRepository.count(room.id) ?: 0,
                statusesNewCount = orderStatusRepository.countNonDeleted(room, OrderStatusType.New),
                statusesInProgressCount = orderStatusRepository.countNonDeleted(room, OrderStatusType.InProgress),
                statusesCompletedCount = orderStatusRepository.countNonDeleted(room, OrderStatusType.Completed),
                ordersNewCount = orderRepository.countByStatusType(room, OrderStatusType.New),
                ordersInProgressCount = orderRepository.countByStatusType(room, OrderStatusType.InProgress),
                ordersCompletedCount = orderRepository.countByStatusType(room, OrderStatusType.Completed),
                ordersNewLastDayCount = orderRepository.countByStatusTypeAndLastActivityAfter(room, OrderStatusType.New, lastDay),
                ordersNewLastWeekCount = orderRepository.countByStatusTypeAndLastActivityAfter(room, OrderStatusType.New, lastWeek),
                ordersInProgressLastDayCount = orderRepository.countByStatusTypeAndLastActivityAfter(room, OrderStatusType.InProgress, lastDay),
                ordersInProgressLastWeekCount = orderRepository.countByStatusTypeAndLastActivityAfter(room, OrderStatusType.InProgress, lastWeek),
                ordersCompletedLastDayCount = orderRepository.countByStatusTypeAndLastActivityAfter(room, OrderStatusType.Completed, lastDay),
                ordersCompletedLastWeekCount = orderRepository.countByStatusTypeAndLastActivityAfter(room, OrderStatusType.Completed, lastWeek),
                usersCount = userRepository.count(),
                usersWithOrders = userRepository.countHavingOrders(room)
            )
        }

        // One request carries all records; with no rooms an empty list is still posted.
        val response = restTemplate.postForEntity("/", data, String::class.java)

        // Only exactly 200 counts as success, so 201 or 204 also logs the warning; nothing is
        // retried or returned.
        if (response.statusCode != HttpStatus.OK) {
            log.warn("Unable to upload usage data.")
        }
    }
}
