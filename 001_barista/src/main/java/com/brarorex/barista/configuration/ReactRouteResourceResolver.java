/*
 * In the production profile, resolves every path it is given to the bundled /static/index.html.
 * Requests for client-side React routes that reach the catch-all resource handler therefore load
 * the single-page app. Both resolution methods ignore the locations and the chain and never
 * delegate further.
 */
package com.brarorex.barista.configuration;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.resource.ResourceResolver;
import org.springframework.web.servlet.resource.ResourceResolverChain;

@Profile("production")
@Component
public class ReactRouteResourceResolver implements ResourceResolver {
    private static final Logger log = LoggerFactory.getLogger(ReactRouteResourceResolver.class);
    /**
     * A single shared classpath resource is returned for every request path, whatever that path
     * names.
     */
    private final Resource index = new ClassPathResource("/static/index.html");
    @Override
    public Resource resolveResource(HttpServletRequest request,
                                    String requestPath,
                                    List<? extends Resource> locations,
                                    ResourceResolverChain chain
    ) {
        return resolve(requestPath);
    }
    @Override
    public String resolveUrlPath(String resourcePath,
                                 List<? extends Resource> locations,
                                 ResourceResolverChain chain
    ) {
        Resource resource = resolve(resourcePath);
        try {
            // When the resource cannot be expressed as a URL, the bare file name "index.html" is
            // returned instead of failing.
            return resource.getURL().toString();
        } catch (IOException e) {
            return resource.getFilename();
        }
    }

    private Resource resolve(String path) {
        log.debug("Assuming path [{}] to be a React route. Resolving to: {}.", path, index);
        return index;
    }
}
