/*
 * Checked exception without a message, thrown when an order that is already charged is charged
 * again.
 */
package com.brarorex.barista.domain.charging;

public class OrderAlreadyChargedException extends Exception {
}
