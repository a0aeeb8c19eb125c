package com.brarorex.barista.security;

/**
 * The current user may not do what was asked.
 */
public class UnauthorizedException extends Exception {
}
