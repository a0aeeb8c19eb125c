/*
 * Builds the Spring Security filter chains. The production/test chain authenticates through a
 * custom filter placed before BasicAuthenticationFilter. The dev chain instead uses HTTP Basic
 * with DevAuthenticationProvider and stores the login in the session. Both chains share the logout
 * endpoint and the URL rules from configureLogout and configureAccessRestrictions, and both use
 * the entry point and logout handler beans defined at the end. In production/test, GET requests
 * for paths with a file extension skip security entirely, except under the protected file
 * prefixes.
 */
package com.brarorex.barista.configuration;

import com.brarorex.barista.integration.PapercutSecretProvider;
import com.brarorex.barista.security.DevAuthenticationProvider;
import com.brarorex.barista.security.PapercutAuthenticationFilter;
import com.brarorex.barista.security.PapercutAuthenticationProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

import static org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.pathPattern;

@Configuration
@EnableMethodSecurity
public class SecurityConfiguration {
    @Profile({"production", "test"})
    @Bean
    public SecurityFilterChain securityProd(HttpSecurity http,
                                            Environment environment,
                                            PapercutSecretProvider secretProvider,
                                            PapercutAuthenticationProvider authenticationProvider,
                                            AuthenticationEntryPoint unauthorizedEntryPoint,
                                            LogoutSuccessHandler logoutSuccessHandler
    ) throws Exception {
        // The filter is created with new rather than as a bean, so it only runs inside this chain
        // and is not also registered as a servlet filter by Spring Boot.
        PapercutAuthenticationFilter filter = new PapercutAuthenticationFilter(
                environment,
                secretProvider,
                authenticationProvider,
                unauthorizedEntryPoint
        );
        http
                .csrf(csrf -> csrf.disable())
                .anonymous(anonymous -> anonymous.disable())
                .securityContext(context -> context.requireExplicitSave(false))
                .exceptionHandling(ex -> ex.authenticationEntryPoint(unauthorizedEntryPoint))
                .addFilterBefore(
                        filter,
                        BasicAuthenticationFilter.class
                );
        configureLogout(http, logoutSuccessHandler);
        configureAccessRestrictions(http);
        return http.build();
    }

    @Profile({"production", "test"})
    @Bean
    public WebSecurityCustomizer webSecurityCustomizer() {
        return web -> web.ignoring().requestMatchers(new AndRequestMatcher(
                pathPattern(HttpMethod.GET, "/**/*.*"),
                new NegatedRequestMatcher(new OrRequestMatcher(
                        pathPattern("/files/**"),
                        pathPattern("/reports/**"),
                        pathPattern("/product-images/**")
                ))
        ));
    }

    @Profile("dev")
    @Bean
    public SecurityFilterChain securityDev(HttpSecurity http,
                                           DevAuthenticationProvider authenticationProvider,
                                           AuthenticationEntryPoint unauthorizedEntryPoint,
                                           LogoutSuccessHandler logoutSuccessHandler
    ) throws Exception {
        // The same repository instance goes to both the security context and HTTP Basic. A
        // successful Basic login is thus stored in the session, and later requests reuse it
        // without sending credentials.
        SecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();
        http
                .csrf(csrf -> csrf.disable())
                .authenticationProvider(authenticationProvider)
                .securityContext(context -> context.securityContextRepository(securityContextRepository))
                .httpBasic(httpBasic -> httpBasic
                        .authenticationEntryPoint(unauthorizedEntryPoint)
                        .securityContextRepository(securityContextRepository)
                );
        configureLogout(http, logoutSuccessHandler);
        configureAccessRestrictions(http);
        return http.build();
    }
    
    private void configureLogout(HttpSecurity http, LogoutSuccessHandler logoutSuccessHandler) throws Exception {
        http.logout(logout -> logout.logoutUrl("/api/logout").logoutSuccessHandler(logoutSuccessHandler));
    }

    private void configureAccessRestrictions(HttpSecurity http) throws Exception {
        http
                .authorizeHttpRequests(auth -> auth
                        // CORS
                        .requestMatchers(HttpMethod.OPTIONS, "/api/**").permitAll()
                        // Whitelisted
                        .requestMatchers(
                                "/api/internal/**",
                                "/api/language",
                                "/api/analytics"
                        ).permitAll()
                        // Protected
                        .requestMatchers(
                                "/api/**",
                                "/files/**",
                                "/reports/**",
                                "/product-images/**"
                        ).authenticated()
                        // Public
                        .anyRequest().permitAll()
                );
    }

    @Bean
    public LogoutSuccessHandler logoutSuccessHandler() {
        // Answers 200 with a JSON content type and an empty body, replacing the default redirect
        // after logout.
        return (request, response, authentication) -> {
            response.setStatus(HttpStatus.OK.value());
            response.setContentType("application/json");
        };
    }

    @Bean
    public AuthenticationEntryPoint unauthorizedEntryPoint() {
        // AuthenticationServiceException signals a failure inside the authentication machinery
        // rather than rejected credentials, so it maps to 500; every other AuthenticationException
        // becomes 401, with its message appended to the error text.
        return (request, response, authException) ->
                response.sendError(
                        (authException instanceof AuthenticationServiceException) ? HttpStatus.INTERNAL_SERVER_ERROR.value() : HttpStatus.UNAUTHORIZED.value(),
                        "You do not meet requirements to access PaperCut Job Ticketing security domain. Details: " + authException.getMessage()
                );
    }
}
