/*
 * Checked exception for a charge the print-management server refused. The reason is the server's
 * error code, such as NOT_ENOUGH_CREDIT, and the message is the server's error text.
 */
package com.brarorex.barista.domain.charging;

import com.brarorex.barista.integration.domain.PapercutError;

public class ChargeCustomerException extends Exception {

    private final String reason;

    public ChargeCustomerException(PapercutError error) {
        super(error.getMessage());
        this.reason = error.getCode();
    }

    public String getReason() {
        return reason;
    }
}
