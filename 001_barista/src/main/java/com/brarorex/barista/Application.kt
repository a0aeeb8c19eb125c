/*
 * Serves as the Spring Boot configuration class and as the entry point when the application is
 * deployed into an external servlet container. It registers the shared startup, failure and ready
 * listeners before handing its own class to the builder as the source.
 */
package com.brarorex.barista

import com.brarorex.barista.configuration.settings.ApplicationSettings
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.builder.SpringApplicationBuilder
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.boot.persistence.autoconfigure.EntityScan
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer
import org.springframework.cache.annotation.EnableCaching
import org.springframework.scheduling.annotation.EnableAsync
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@EnableScheduling
@EnableAsync
@EnableCaching
@EnableConfigurationProperties(ApplicationSettings::class)
@EntityScan(basePackageClasses = [Application::class])
class Application : SpringBootServletInitializer() {

    /**
     * Listeners are attached to the builder before it runs, so applicationPrepare fires before the
     * context is refreshed and its beans are created, which lets it set the Derby system
     * properties in time.
     */
    override fun configure(application: SpringApplicationBuilder): SpringApplicationBuilder {
        application.listeners(applicationPrepare)
        application.listeners(applicationFailed)
        application.listeners(applicationStarted)
        return application.sources(Application::class.java)
    }
}
