/*
 * Builds an InstallationData record from the organization id, the server version and this
 * application's own version, and posts it to a fixed endpoint. A reply other than 200 is only
 * logged as a warning.
 */
package com.brarorex.barista.analytics

import com.brarorex.barista.Application
import com.brarorex.barista.integration.PapercutService
import mu.KotlinLogging
import org.springframework.boot.restclient.RestTemplateBuilder
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Service
import java.time.Duration

private const val URL = "https://uploads.example/installation-data"

@Service
class InstallationDataUploader(
    restTemplateBuilder: RestTemplateBuilder,
    private val papercutService: PapercutService
) {
    private val log = KotlinLogging.logger { }
    private val restTemplate = restTemplateBuilder.baseUri(URL)
            .readTimeout(Duration.ofMillis(60 * 1000))
            .build()

    fun upload(organizationId: String) {
        // Joins the version parts with dots, so major 21, minor 2 and patch 5 give "21.2.5".
        val papercutVersion = papercutService.serverInfo().version.run { "$major.$minor.$patch" }
        // The manifest's Implementation-Version is absent when the code does not run from a
        // packaged jar, so the placeholder is sent instead.
        val jobTicketingVersion = Application::class.java.`package`.implementationVersion ?: "*UNKNOWN/DEV*"
        val installationData = InstallationData(organizationId, papercutVersion, jobTicketingVersion)

        val response = restTemplate.postForEntity("/", installationData, String::class.java)
        if (response.statusCode != HttpStatus.OK) {
            log.warn("Unable to upload installation data. Response status code: ${response.statusCode}")
        }
    }
}
