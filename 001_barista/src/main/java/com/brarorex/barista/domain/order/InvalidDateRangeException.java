/*
 * Checked exception thrown by OrderDateRangeFilter when a bound or the field is missing or
 * unrecognised.
 */
package com.brarorex.barista.domain.order;

public class InvalidDateRangeException extends Exception {

    InvalidDateRangeException(String message) {
        super(message);
    }
}
