package com.brarorex.barista.security;

/**
 * The value of a "Custom " Authorization header cannot be parsed.
 */
public class InvalidAuthorizationHeaderException extends Exception {

    public InvalidAuthorizationHeaderException(String message) {
        super(message);
    }
}
