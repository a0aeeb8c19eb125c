/*
 * JPA entity for a notification about an order, linked many-to-one to that order and to the
 * triggering user. Ids come from the hibernate_sequences row keyed order_notification_id. With
 * allocationSize 1, that row is read and bumped for every insert. type and status are stored as
 * enum names, so renaming a constant changes what matches rows already persisted.
 */
package com.brarorex.barista.domain.ordernotification

import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.user.User
import jakarta.persistence.Basic
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.ManyToOne
import jakarta.persistence.TableGenerator
import java.time.Instant

@Entity
class OrderNotification(

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "orderNotificationId")
    @TableGenerator(
        name = "orderNotificationId",
        table = "hibernate_sequences",
        pkColumnName = "sequence_name",
        valueColumnName = "next_val",
        pkColumnValue = "order_notification_id",
        allocationSize = 1
    )
    var id: Long? = null,

    @Enumerated(EnumType.STRING)
    var type: Type,

    @Enumerated(EnumType.STRING)
    var status: Status = Status.UNREAD,

    @ManyToOne
    var order: Order,

    @ManyToOne
    var triggeredBy: User,

    @Basic
    var createdOn: Instant = Instant.now(),

    /**
     * An actual order status this change triggered a domain event with.
     *
     * This field is specified only when the [type] is [STATUS_CHANGED].
     */
    @Basic
    var orderStatusChangedTo: String? = null,

    ) {

    /**
     * CreateOrderNotificationService fills orderStatusChangedTo only for STATUS_CHANGED. For the
     * other types it stays null.
     */
    enum class Type {
        MODIFIED, STATUS_CHANGED, COMMENT_ADDED
    }

    enum class Status {
        READ, UNREAD
    }

}
