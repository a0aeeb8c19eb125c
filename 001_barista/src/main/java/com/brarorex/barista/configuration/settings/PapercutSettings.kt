/*
 * Binds papercut properties: a secret, whose default is a relative file path, an API URL, and an
 * API timeout of 10000.
 */
package com.brarorex.barista.configuration.settings

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@Component
@ConfigurationProperties(prefix = "papercut")
data class PapercutSettings(
    var secret: String = "../server/data/jarrah-api-key.dat",
    var apiUrl: String = "https://localhost:9192",
    var apiTimeout: Long = 10000L
)
