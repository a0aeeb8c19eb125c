/*
 * Builds a link by appending a path to a base URL, preferring a base configured per user type in
 * the application settings.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.configuration.settings.ApplicationSettings
import java.net.URL
import org.springframework.stereotype.Service

@Service
class LinkGeneratorService(
    private val applicationSettings: ApplicationSettings
) {

    fun getLink(userType: UserType, baseUrl: String, path: String): String {
        val appBaseUrl = userType.getBaseUrl(applicationSettings)
        // With a configured base B and a request URL whose path is /api, the result is B/api plus
        // path; only this branch parses baseUrl and can throw MalformedURLException.
        val baseUrlPath = if (appBaseUrl.isEmpty()) baseUrl else appBaseUrl.plus(URL(baseUrl).path)
        return baseUrlPath.plus(path)
    }

}
