package com.brarorex.barista.integration;

/**
 * The print-management server has no shared account for the given PIN.
 */
public class SharedAccountNotFoundException extends RuntimeException {
}
