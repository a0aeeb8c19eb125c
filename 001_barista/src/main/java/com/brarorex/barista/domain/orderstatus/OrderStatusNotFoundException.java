/*
 * Checked exception raised when an order status id matches no stored status.
 */
package com.brarorex.barista.domain.orderstatus;

public class OrderStatusNotFoundException extends Exception {
  public OrderStatusNotFoundException(String message) {
    super(message);
  }
}
