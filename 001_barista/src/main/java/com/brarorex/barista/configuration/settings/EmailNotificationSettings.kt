/*
 * Groups email notification settings; currently only a nested server address.
 */
package com.brarorex.barista.configuration.settings

data class EmailNotificationSettings(var serverAddress: ServerAddressSettings = ServerAddressSettings()
)
