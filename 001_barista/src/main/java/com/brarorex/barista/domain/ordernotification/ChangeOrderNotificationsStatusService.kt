/*
 * Sets the status of every notification whose order belongs to the given room, in one
 * transactional bulk update. Synchronized lets only one call run at a time on this instance.
 */
package com.brarorex.barista.domain.ordernotification

import com.brarorex.barista.web.ordernotifications.ChangeOrderNotificationsStatusController
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChangeOrderNotificationsStatusService(
    private val repository: OrderNotificationRepository
) {

    @Transactional
    @Synchronized
    operator fun invoke(roomId: Long, request: ChangeOrderNotificationsStatusController.Request) {
        repository.changeStatusByRoom(roomId = roomId, status = request.status)
    }

}
