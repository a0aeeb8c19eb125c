/*
 * Checked exception without a message, thrown when an order id matches no stored order.
 */
package com.brarorex.barista.domain.order;

public class OrderNotFoundException extends Exception {
}
