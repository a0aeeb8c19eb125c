/*
 * Unchecked exception for a Papercut server older than a required version. Spring MVC answers 501
 * when it escapes a handler.
 */
package com.brarorex.barista.integration;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_IMPLEMENTED)
public class PapercutServiceNotSupportedException extends RuntimeException {

    public PapercutServiceNotSupportedException() {
    }

    PapercutServiceNotSupportedException(int major, int minor, int patch, ServerInfoResponse.Version actual) {
        // For a requirement of 18, 0, 0 and an actual 17.2.1, the message reads: Expected version
        // '18.0.0' or higher, actual '17.2.1'.
        super(String.format("Expected version '%d.%d.%d' or higher, actual '%s.%s.%s'.",
                major, minor, patch, actual.getMajor(), actual.getMinor(), actual.getPatch())
        );
    }
}
