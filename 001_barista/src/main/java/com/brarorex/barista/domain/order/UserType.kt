/*
 * Each user type derives its base URL from settings; CUSTOMER trims the customer server address
 * and uses an empty string when it is null.
 */
package com.brarorex.barista.domain.order

import com.brarorex.barista.configuration.settings.ApplicationSettings
import java.util.Optional

enum class UserType(val getBaseUrl: (settings: ApplicationSettings) -> String) {
    CUSTOMER({ settings ->
        Optional.ofNullable(settings.emailNotification.serverAddress.customer).map { it.trim() }.orElse("")
    });
}
