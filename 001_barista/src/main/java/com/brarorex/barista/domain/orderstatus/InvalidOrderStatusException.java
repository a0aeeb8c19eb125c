/*
 * Checked exception raised when an order status has a blank name or no type.
 */
package com.brarorex.barista.domain.orderstatus;

public class InvalidOrderStatusException extends Exception {
  public InvalidOrderStatusException(String message) {
    super(message);
  }
}
