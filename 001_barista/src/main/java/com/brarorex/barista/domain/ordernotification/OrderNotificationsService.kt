/*
 * Returns the newest order notifications for a room, optionally limited to one status, always as
 * the first page, with its size set by the configured order-notifications limit and sorted by
 * createdOn descending.
 */
package com.brarorex.barista.domain.ordernotification

import com.brarorex.barista.configuration.settings.ApplicationSettings
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service

@Service
class OrderNotificationsService(
    private val applicationSettings: ApplicationSettings,
    private val repository: OrderNotificationRepository
) {

    private val sort: Sort = Sort.by(Sort.Direction.DESC, "createdOn")

    operator fun invoke(roomId: Long, status: OrderNotification.Status): Page<OrderNotification> {
        return repository.find(roomId, status, page())
    }

    operator fun invoke(roomId: Long): Page<OrderNotification> {
        return repository.find(roomId, page())
    }

    /**
     * Only page 0 is ever requested, so callers get at most the configured limit and never see
     * older notifications beyond it.
     */
    private fun page(): PageRequest = PageRequest.of(
        0,
        applicationSettings.orderNotifications.limit,
        sort
    )
}
