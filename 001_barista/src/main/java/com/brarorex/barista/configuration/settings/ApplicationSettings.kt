/*
 * Spring Boot binds the application's configuration properties into ApplicationSettings, falling
 * back to the defaults declared here when a property is absent. Related options are grouped into
 * nested settings objects, and the field constraints are checked when the values are bound.
 */
package com.brarorex.barista.configuration.settings

import jakarta.validation.constraints.Max
import jakarta.validation.constraints.Min
import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.validation.annotation.Validated

/**
 * Upper bound for decimalPlaces; it must be a const so it can be used as an annotation argument.
 */
const val MAX_DECIMAL_PLACES = 5

@ConfigurationProperties
@Validated
data class ApplicationSettings(
    var https: HttpsSettings = HttpsSettings(),
    var papercut: PapercutSettings = PapercutSettings(),
    var emailTemplatesLocation: Resource = FileSystemResource("config/email-notifications"),
    var roomsConfigLocation: Resource = FileSystemResource("config/rooms"),
    val stockImagesConfigLocation: Resource = FileSystemResource("config/stock-images"),
    val customImagesConfigLocation: Resource = FileSystemResource("config/custom-images"),
    var jobFileStoreLocation: FileSystemResource = FileSystemResource("data/files"),
    var onboardingLocation: String = "data/onboarding",
    var currency: String = "$",
    @field:Min(0) @field:Max(MAX_DECIMAL_PLACES.toLong()) var decimalPlaces: Int = 2,
    var productImageSizeLimit: Int = 250,
    var fileUploadMaxSize: String = "100MB",
    var fileTypeBlacklist: List<String> = emptyList(),
    var orderNotifications: OrderNotificationsSettings = OrderNotificationsSettings(),
    var pdfQuickPageAnalysis: Boolean = false,
    var disableGravatar: Boolean = false,
    var emailNotification: EmailNotificationSettings = EmailNotificationSettings(),
    @field:Min(1) var orderRetentionDays: Long = 30
)
