/*
 * Holds the customer server address, checked by a pattern.
 */
package com.brarorex.barista.configuration.settings

import jakarta.validation.constraints.Pattern

data class ServerAddressSettings(
    @field:Pattern(regexp="^[ \t]*(https?://[^/ \t]+)?\$")
    var customer: String? = ""
)
