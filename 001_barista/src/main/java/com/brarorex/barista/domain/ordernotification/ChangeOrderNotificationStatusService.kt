/*
 * Sets one notification's status inside a transaction through the repository's bulk update. That
 * update flushes pending changes first and clears the persistence context afterwards.
 */
package com.brarorex.barista.domain.ordernotification

import com.brarorex.barista.web.ordernotifications.ChangeOrderNotificationStatusController
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChangeOrderNotificationStatusService(private val repository: OrderNotificationRepository) {

    @Transactional
    operator fun invoke(id: Long, request: ChangeOrderNotificationStatusController.Request) {
        repository.changeStatus(id = id, status = request.status)
    }

    class RoomNotFound : RuntimeException()

}
