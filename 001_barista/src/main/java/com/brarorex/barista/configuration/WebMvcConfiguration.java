package com.brarorex.barista.configuration;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.http.CacheControl;
import org.springframework.web.filter.ShallowEtagHeaderFilter;
import org.springframework.web.filter.UrlHandlerFilter;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.PathResourceResolver;

@Configuration
public class WebMvcConfiguration {

    @Profile("dev")
    @Bean
    public WebMvcConfigurer corsRegistryConfigAdapter() {
        return new WebMvcConfigurer() {
            @Override
            public void addCorsMappings(CorsRegistry registry) {
                registry
                        .addMapping("/api/**")
                        .allowedOriginPatterns("*")
                        .allowedMethods("GET", "POST", "PUT", "DELETE", "PATCH", "OPTIONS", "HEAD")
                        .allowedHeaders("*")
                        .allowCredentials(true);
            }
        };
    }

    @Profile("production")
    @Bean
    public WebMvcConfigurer resourceHandlerRegistryConfigAdapter(
            ReactRouteResourceResolver reactRouteResourceResolver
    ) {
        return new WebMvcConfigurer() {
            @Override
            public void addResourceHandlers(ResourceHandlerRegistry registry) {
                // The handler for paths with a file extension uses max-age 0, so browsers
                // revalidate each file on every use; resourceChain(true) caches the resolved
                // resources.
                registry
                        .addResourceHandler("/**/*.*")
                        .addResourceLocations("classpath:/static/")
                        .setCacheControl(CacheControl.maxAge(0L, TimeUnit.MINUTES))
                        .resourceChain(true)
                        .addResolver(new PathResourceResolver());
                // React app RRD (React routing)
                registry
                        .addResourceHandler("/**", "/index.html")
                        .addResourceLocations("classpath:/static/")
                        .resourceChain(true)
                        .addResolver(reactRouteResourceResolver);
            }
        };
    }

    @Bean
    public FilterRegistrationBean<ShallowEtagHeaderFilter> shallowEtagHeaderFilter() {
        final FilterRegistrationBean<ShallowEtagHeaderFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new ShallowEtagHeaderFilter());
        // Applying the filter to all dispatcher types also covers forwards and error dispatches.
        // ShallowEtagHeaderFilter buffers the response, hashes it into an ETag, and answers 304
        // when the request's If-None-Match matches.
        registration.setDispatcherTypes(EnumSet.allOf(DispatcherType.class));
        registration.addUrlPatterns("/products-images/*");
        return registration;
    }

    @Bean
    public FilterRegistrationBean<UrlHandlerFilter> trailingSlashFilter() {
        final FilterRegistrationBean<UrlHandlerFilter> registration = new FilterRegistrationBean<>();
        // With wrapRequest, a request to /api/orders/ continues with the path /api/orders instead
        // of being redirected.
        registration.setFilter(UrlHandlerFilter
                .trailingSlashHandler("/**")
                .wrapRequest()
                .build()
        );
        // HIGHEST_PRECEDENCE + 1 runs this filter ahead of Spring Security's filter, so the
        // security matchers see the path without its trailing slash.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 1);
        return registration;
    }
}
