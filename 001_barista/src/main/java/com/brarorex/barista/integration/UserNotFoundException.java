package com.brarorex.barista.integration;

/**
 * The print-management server does not know the requested user.
 */
public class UserNotFoundException extends RuntimeException {
}
