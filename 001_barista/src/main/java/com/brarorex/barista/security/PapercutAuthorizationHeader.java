/*
 * Splits a header value into the secret and the user id and keeps both, leaving it to the caller
 * to compare the key.
 */
package com.brarorex.barista.security;

/**
 * The value after "Custom " is {@code <key>:<userId>}: the shared secret, then the user's id on the print-management server.
 */
public class PapercutAuthorizationHeader {

    private final String key;
    private final long userId;

    private PapercutAuthorizationHeader(String key, long userId) {
        this.key = key;
        this.userId = userId;
    }

    public static PapercutAuthorizationHeader parse(String value) throws InvalidAuthorizationHeaderException {
        // The last colon is used so that a key containing colons stays whole: "a:b:42" gives key
        // "a:b" and user 42. "key:" and "key:x" both fail as not a number.
        int colon = value.lastIndexOf(':');
        if (colon < 0) {
            throw new InvalidAuthorizationHeaderException("Expected '<key>:<userId>'.");
        }
        try {
            return new PapercutAuthorizationHeader(value.substring(0, colon), Long.parseLong(value.substring(colon + 1)));
        } catch (NumberFormatException e) {
            throw new InvalidAuthorizationHeaderException("User id is not a number.");
        }
    }

    public String getKey() {
        return key;
    }

    public long getUserId() {
        return userId;
    }
}
