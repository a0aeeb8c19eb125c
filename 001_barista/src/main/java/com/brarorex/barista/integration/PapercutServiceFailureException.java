/*
 * Unchecked failure of the Papercut service. The annotation makes Spring MVC answer 500 when it
 * escapes a handler. Only the no-argument constructor is public.
 */
package com.brarorex.barista.integration;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class PapercutServiceFailureException extends RuntimeException {

    public PapercutServiceFailureException() {
    }

    PapercutServiceFailureException(Throwable cause) {
        super(cause);
    }

    PapercutServiceFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
