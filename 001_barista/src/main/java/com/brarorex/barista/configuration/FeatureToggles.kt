/*
 * Binds feature-toggles properties to a Spring bean; cost estimation stays on unless configured
 * off.
 */
package com.brarorex.barista.configuration

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.stereotype.Component

@ConfigurationProperties(prefix = "feature-toggles")
@Component
data class FeatureToggles(var costEstimation: Boolean = true)
