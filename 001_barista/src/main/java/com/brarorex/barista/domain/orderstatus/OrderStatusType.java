/*
 * Kind of an order status. OrderStatus stores it as its ordinal, so the order of the constants
 * must not change.
 */
package com.brarorex.barista.domain.orderstatus;

public enum OrderStatusType {
  New,
  InProgress,
  Completed
}
