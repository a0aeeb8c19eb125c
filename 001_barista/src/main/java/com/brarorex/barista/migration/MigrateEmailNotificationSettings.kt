/*
 * Gives every room that has no email notification settings one setting for each
 * EmailNotificationType, all enabled or all disabled according to the email-notifications.enabled
 * property. Rooms that already hold any settings are skipped, so running this again changes
 * nothing.
 */
package com.brarorex.barista.migration

import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationSettings
import com.brarorex.barista.domain.emailnotificationsettings.EmailNotificationType
import com.brarorex.barista.domain.room.RoomRepository
import mu.KotlinLogging
import org.springframework.context.ApplicationContext

private val log = KotlinLogging.logger {}

fun migrateEmailNotificationSettings(applicationContext: ApplicationContext) {
    val roomRepository = applicationContext.getBean(RoomRepository::class.java)
    // The property defaults to true when it is absent.
    val enabled = applicationContext.environment.getProperty("email-notifications.enabled", Boolean::class.java, true)
    val roomsToMigrate = roomRepository.findAll().filter { it.emailNotificationSettings.isEmpty() }

    if (roomsToMigrate.isNotEmpty()) {
        log.info { "Migrating email notification settings..." }

        roomsToMigrate.forEach { room ->
            room.emailNotificationSettings.addAll(defaultSettings(enabled))
            roomRepository.save(room)
        }

        log.info { "Migrating email notification settings has been completed." }
    }
}

private fun defaultSettings(enabled: Boolean): List<EmailNotificationSettings> {
    // For example, with three notification types and the property false, each migrated room gets
    // three disabled settings.
    return EmailNotificationType.values().map {
        EmailNotificationSettings(
            type = it,
            enabled = enabled
        )
    }
}
