/*
 * Authenticates requests whose Authorization header starts with "Custom " by parsing the rest of
 * the header, matching its key against the secret from PapercutSecretProvider, and authenticating
 * its user id through PapercutAuthenticationProvider into the SecurityContextHolder. Requests
 * without such a header go down the chain untouched, except that in production any existing
 * authentication is dropped first. A malformed header or wrong key clears the context and ends the
 * request without calling the chain. When the header names a different user than the principal
 * already in the context, the filter re-authenticates and, for URIs containing "/api/", answers
 * 409 instead of continuing.
 */
package com.brarorex.barista.security;

import com.brarorex.barista.integration.PapercutSecretProvider;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.OncePerRequestFilter;

public class PapercutAuthenticationFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(PapercutAuthenticationFilter.class);
    /**
     * The trailing space is part of the prefix, so stripping its length from "Custom abc" leaves
     * "abc" for the parser.
     */
    private static final String CUSTOM = "Custom ";
    private final Environment environment;
    private final PapercutSecretProvider secretProvider;
    private final PapercutAuthenticationProvider authenticationProvider;
    private final AuthenticationEntryPoint unauthorizedEntryPoint;

    public PapercutAuthenticationFilter(
            final Environment environment,
            final PapercutSecretProvider secretProvider,
            final PapercutAuthenticationProvider authenticationProvider,
            final AuthenticationEntryPoint unauthorizedEntryPoint
    ) {
        this.environment = environment;
        this.secretProvider = secretProvider;
        this.authenticationProvider = authenticationProvider;
        this.unauthorizedEntryPoint = unauthorizedEntryPoint;
    }

    @Override
    protected void doFilterInternal(
            final @NotNull HttpServletRequest request,
            final @NotNull HttpServletResponse response,
            final @NotNull FilterChain filterChain) throws ServletException, IOException {
        final var header = findCustomAuthorizationHeader(request);
        if (header.isEmpty()) {
            // Only the production profile clears the context here, so in other profiles an
            // authentication already held in the context survives a request that lacks the custom
            // header.
            if (environment.acceptsProfiles(Profiles.of("production"))) {
                // in production, clear the security context
                log.debug("Papercut authorization header is not present.");
                SecurityContextHolder.clearContext();
            }
            // this is not a papercut request so pass it on unchanged
            filterChain.doFilter(request, response);
            return;
        }
        final PapercutAuthorizationHeader authorization;
        try {
            // The substring cannot go out of range because findCustomAuthorizationHeader only
            // returns values that already start with the prefix.
            authorization = PapercutAuthorizationHeader.parse(header.get().substring(CUSTOM.length()));
        } catch (InvalidAuthorizationHeaderException e) {
            log.warn("Invalid Papercut authorization header. {}", e.getMessage());
            // if the header is not valid, clear the context and stop the chain
            SecurityContextHolder.clearContext();
            // Returning without calling filterChain means no later filter or handler runs for this
            // request.
            return;
        }
        if (!authorization.getKey().equals(secretProvider.getSecret())) {
            // if the secret is not valid, clear the context and stop the chain
            log.warn("Incorrect Papercut secret.");
            SecurityContextHolder.clearContext();
            return;
        }
        // This is computed before authenticating because a successful authentication replaces the
        // principal, after which the change could no longer be detected.
        final var isUserChanged = isUserChanged(authorization);
        // An existing authentication is reused as-is when the user is unchanged and
        // authenticationIsRequired finds it usable, so the provider is not called on every
        // request.
        if (isUserChanged || authenticationIsRequired()) {
            try {
                // Attempt to authenticate the user. If authentication succeeds, then there will be a session

                // Create an unauthenticated token...
                final Authentication authentication = new PapercutAuthenticationToken(authorization.getUserId());

                // ... and try to authenticate it. If this fails, then there is no session.
                final var authenticatedToken = authenticationProvider.authenticate(authentication);
                // Store the authentication
                SecurityContextHolder.getContext().setAuthentication(authenticatedToken);
            } catch (final AuthenticationException e) {
                // Clear the authentication if it was incorrect
                SecurityContextHolder.clearContext();
                unauthorizedEntryPoint.commence(request, response, e);
                return;
            }
        }
        // A user change on an API path yields 409 even when re-authentication above succeeded,
        // while a changed user on a non-API path continues with the new authentication already
        // stored.
        if (isUserChanged && request.getRequestURI().contains("/api/")) {
            // If we are accessing an API URI but the user has changed, return a 409
            response.setStatus(HttpStatus.CONFLICT.value());
            return;
        }
        filterChain.doFilter(request, response);
    }

    /**
     * The Authorization header may appear several times, so the values are scanned in order and
     * the first one starting with the case-sensitive "Custom " prefix wins, while other schemes
     * such as "Bearer" are skipped.
     */
    private Optional<String> findCustomAuthorizationHeader(final HttpServletRequest request) {
        final Enumeration<String> headers = request.getHeaders(HttpHeaders.AUTHORIZATION);
        while (headers.hasMoreElements()) {
            final String header = headers.nextElement();
            if (header.startsWith(CUSTOM)) {
                return Optional.of(header);
            }
        }
        return Optional.empty();
    }

    /**
     * This reports a change only when the context holds a PapercutAuthenticationToken whose
     * principal is a BaristaPrincipal; no authentication or any other type counts as unchanged and
     * is left to authenticationIsRequired.
     */
    private boolean isUserChanged(final PapercutAuthorizationHeader authorization) {
        // Check if the user in the header differs from the currently authenticated user
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
        if (existingAuth instanceof PapercutAuthenticationToken) {
            final Object principal = existingAuth.getPrincipal();
            if (principal instanceof BaristaPrincipal baristaPrincipal) {
                return baristaPrincipal.getExternalId() != authorization.getUserId();
            }
        }
        return false;
    }

    private boolean authenticationIsRequired() {
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
        // If there is no authentication or it is not authenticated then authentication is required
        if (existingAuth == null || !existingAuth.isAuthenticated()) {
            return true;
        }

        // If a PapercutAuthenticationToken does not hold a BaristaPrincipal then authentication is required
        if (existingAuth instanceof PapercutAuthenticationToken) {
            final Object principal = existingAuth.getPrincipal();
            if (!(principal instanceof BaristaPrincipal)) {
                return true;
            }
        }
        // An AnonymousAuthenticationToken reports itself as authenticated, so the first check does
        // not catch it and it needs this separate test.
        if (existingAuth instanceof AnonymousAuthenticationToken) {
            return true;
        }

        // Otherwise authentication is not required
        return false;
    }
}
