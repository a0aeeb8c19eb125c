/*
 * Checked exception whose message explains why an order is invalid.
 */
package com.brarorex.barista.domain.order;

public class InvalidOrderException extends Exception {

    public InvalidOrderException(String message) {
        super(message);
    }
}
