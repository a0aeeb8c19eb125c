/*
 * Checks a dev login against the fixed DevUserDirectory, then loads the user through UserService
 * and builds the principal with PapercutAuthenticationProvider's helper. Roles therefore come from
 * the stored User, as in production. A failed match, and each error while loading, becomes a
 * Spring Security exception.
 */
package com.brarorex.barista.security;

import com.brarorex.barista.domain.user.UserNotFoundException;
import com.brarorex.barista.domain.user.UserService;
import com.brarorex.barista.domain.user.UserServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * HTTP Basic login of the dev profile against DevUserDirectory, where the password is the
 * username. The user is then fetched and stored through UserService like in production.
 */
@Component
@Profile("dev")
public class DevAuthenticationProvider implements AuthenticationProvider {

    private final DevUserDirectory userDirectory;
    private final UserService userService;

    @Autowired
    public DevAuthenticationProvider(DevUserDirectory userDirectory, UserService userService) {
        this.userDirectory = userDirectory;
        this.userService = userService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // An unknown name and a wrong password give the same BadCredentialsException. The password
        // must equal the username exactly, so for helen only the password helen passes.
        DevUserDirectory.DevUser devUser = userDirectory.findByUsername(authentication.getName())
                .filter(u -> u.getUsername().equals(authentication.getCredentials()))
                .orElseThrow(() -> new BadCredentialsException("Bad credentials"));
        try {
            // The directory id is passed as the user's id on the print-management server, the same
            // kind of id the production token carries.
            BaristaPrincipal principal = PapercutAuthenticationProvider.principal(userService.find(devUser.getId()));
            // The three-argument factory marks the token authenticated, and the credentials are
            // set to null.
            return UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities());
        } catch (UserNotFoundException e) {
            // A user the service cannot find fails like a bad password. A service error becomes an
            // AuthenticationServiceException instead, which marks a server-side failure rather
            // than wrong credentials.
            throw new BadCredentialsException(e.getMessage(), e);
        } catch (UserServiceException e) {
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only UsernamePasswordAuthenticationToken and its subclasses, such as the ones HTTP Basic
        // produces, are handed to this provider.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
