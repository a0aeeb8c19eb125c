package com.brarorex.barista.security;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * Before authentication it carries the user's id on the print-management server; once
 * authenticated it carries the user's BaristaPrincipal and its authorities.
 */
public class PapercutAuthenticationToken extends AbstractAuthenticationToken {

    private final Object principal;

    public PapercutAuthenticationToken(long userId) {
        super(AuthorityUtils.NO_AUTHORITIES);
        this.principal = userId;
    }

    public PapercutAuthenticationToken(BaristaPrincipal principal) {
        super(principal.getAuthorities());
        this.principal = principal;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return "";
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
