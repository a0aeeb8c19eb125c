/*
 * Holds the settings that SettingsController returns. Each public val becomes a JSON field.
 * Extending RepresentationModel adds link support, although the controller adds no links.
 */
package com.brarorex.barista.web.settings

import com.google.common.base.MoreObjects
import com.brarorex.barista.configuration.FeatureToggles
import org.springframework.hateoas.RepresentationModel

class SettingsResource(
    val roomsConfigPath: String,
    val currency: String,
    val fileUploadMaxSize: Long,
    val activeProfiles: List<String>,
    val fileTypeBlacklist: List<String>,
    val featureToggles: FeatureToggles,
    val decimalPlaces: Int,
    val disableGravatar: Boolean
) : RepresentationModel<SettingsResource>() {

    /**
     * Lists every setting, in a different order from the constructor, and leaves out any links.
     */
    override fun toString(): String {
        return MoreObjects.toStringHelper(this)
            .add("currency", currency)
            .add("fileUploadMaxSize", fileUploadMaxSize)
            .add("roomsConfigPath", roomsConfigPath)
            .add("activeProfiles", activeProfiles)
            .add("fileTypeBlacklist", fileTypeBlacklist)
            .add("featureToggles", featureToggles)
            .add("decimalPlaces", decimalPlaces)
            .add("disableGravatar", disableGravatar)
            .toString()
    }
}
