/*
 * Binds properties under the email-notifications prefix: an enable flag, off by default, and the
 * location of the templates.
 */
package com.brarorex.barista.configuration.settings

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.stereotype.Component

/**
 * Registering it as a component lets Spring bind and inject these values.
 */
@Component
@ConfigurationProperties(prefix = "email-notifications")
data class LegacyEmailNotificationsSettings(
    var isEnabled: Boolean = false,
    var templatesLocation: Resource = FileSystemResource("config/email-notifications")
)
