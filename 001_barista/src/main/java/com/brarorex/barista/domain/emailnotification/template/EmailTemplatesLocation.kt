/*
 * Turns the templates location from application settings into the absolute path of an existing
 * directory. It checks, in order, that the location maps to a file, that the file exists, and that
 * it is a directory. Each failure is logged and raised as InvalidEmailTemplatesLocation, with no
 * cause attached.
 */
package com.brarorex.barista.domain.emailnotification.template

import com.brarorex.barista.configuration.settings.ApplicationSettings
import java.io.IOException
import mu.KotlinLogging
import org.springframework.stereotype.Component

@Component
class EmailTemplatesLocation(private val applicationSettings: ApplicationSettings) {

    private val log = KotlinLogging.logger {}

    @Throws(InvalidEmailTemplatesLocation::class)
    fun resolve(): String {
        val location = applicationSettings.emailTemplatesLocation
        val file = try {
            // Getting the file can throw IOException, which is logged with its stack trace and
            // then converted.
            location.file
        } catch (e: IOException) {
            log.error(e) { "Unable to access emails notification templates folder." }
            throw InvalidEmailTemplatesLocation()
        }
        if (!file.exists()) {
            log.error { "Email templates location resolves to non existing directory: $file" }
            throw InvalidEmailTemplatesLocation()
        }
        if (!file.isDirectory) {
            log.error { "Email templates location is not a directory: $file" }
            throw InvalidEmailTemplatesLocation()
        }
        return file.absolutePath
    }

    class InvalidEmailTemplatesLocation : Exception()
}
