/*
 * Implements the default-status lookup with a JPQL query run through the injected EntityManager.
 * The default is the non-deleted status of type New with the lowest position in the given room.
 */
package com.brarorex.barista.domain.orderstatus;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class OrderStatusRepositoryImpl implements OrderStatusRepositoryCustom {

  @Autowired
  private EntityManager entityManager;

  @Override
  public @Nullable OrderStatus findDefault(Long roomId) {
    // For example, New statuses at positions 3 and 1 yield the one at 1; ties in position give no
    // fixed winner.
    List<OrderStatus> orderStatuses =
      entityManager.createQuery(
        "select s from OrderStatus s " +
          "where s.type = com.brarorex.barista.domain.orderstatus.OrderStatusType.New " +
          "and s.deleted = false " +
          "and s.room.id=:roomId " +
          "order by s.position asc", OrderStatus.class)
        .setParameter("roomId", roomId)
        .setMaxResults(1).getResultList();

    // Null when the room has no non-deleted New status.
    return orderStatuses.isEmpty() ? null : orderStatuses.get(0);
  }
}
