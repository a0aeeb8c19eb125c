/*
 * Serves GET /api/settings as JSON. It builds a new SettingsResource on each request from the
 * application settings, the active Spring profiles and the feature toggles.
 */
package com.brarorex.barista.web.settings

import com.brarorex.barista.configuration.FeatureToggles
import com.brarorex.barista.configuration.FileUploadConfiguration
import com.brarorex.barista.configuration.settings.ApplicationSettings
import org.springframework.core.env.Environment
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/api/settings"], produces = ["application/json"])
class SettingsController(
    private val environment: Environment,
    private val applicationSettings: ApplicationSettings,
    private val featureToggles: FeatureToggles
) {

    @GetMapping
    operator fun invoke(): ResponseEntity<Any> {
        val resource =
            SettingsResource(
                applicationSettings.roomsConfigLocation.file.absolutePath.replace("\\", "/"),
                applicationSettings.currency,
                FileUploadConfiguration.parseSize(applicationSettings.fileUploadMaxSize),
                environment.activeProfiles.asList(),
                applicationSettings.fileTypeBlacklist,
                featureToggles.copy(),
                applicationSettings.decimalPlaces,
                applicationSettings.disableGravatar
            )
        // Returns 200 OK; any exception thrown while building the resource leaves this method
        // instead.
        return ResponseEntity.ok(resource)
    }
}
