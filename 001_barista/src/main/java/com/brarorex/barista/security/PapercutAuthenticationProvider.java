package com.brarorex.barista.security;

import com.brarorex.barista.domain.user.User;
import com.brarorex.barista.domain.user.UserNotFoundException;
import com.brarorex.barista.domain.user.UserService;
import com.brarorex.barista.domain.user.UserServiceException;
import com.brarorex.barista.integration.PapercutServiceFailureException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.stereotype.Component;

/**
 * Authenticates the print-management server user named by the "Custom " header: the user's
 * details are fetched and stored through UserService, and operators and administrators get the
 * role OPERATOR. An unknown user fails with 401, a failing server or database with 500.
 */
@Component
@Profile({"production", "test"})
public class PapercutAuthenticationProvider implements AuthenticationProvider {

    private final UserService userService;

    @Autowired
    public PapercutAuthenticationProvider(UserService userService) {
        this.userService = userService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        long userId = (Long) authentication.getPrincipal();
        try {
            return new PapercutAuthenticationToken(principal(userService.find(userId)));
        } catch (UserNotFoundException e) {
            throw new BadCredentialsException(e.getMessage(), e);
        } catch (UserServiceException | PapercutServiceFailureException e) {
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return PapercutAuthenticationToken.class.isAssignableFrom(authentication);
    }

    /**
     * The principal of a local user; admin (job ticketing administrator or operator) gives ROLE_OPERATOR.
     */
    static BaristaPrincipal principal(User user) {
        List<GrantedAuthority> authorities =
                user.isAdmin() ? AuthorityUtils.createAuthorityList("ROLE_OPERATOR") : AuthorityUtils.NO_AUTHORITIES;
        return new BaristaPrincipal(user.getName(), "", authorities, user.getId(), user.getFullName(),
                user.getExternalId(), user.getEmail());
    }
}
