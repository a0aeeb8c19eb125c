/*
 * Starts the application from the command line and defines the lifecycle listeners that the
 * servlet entry point also uses. On the prepared event, before any bean exists, Derby's home and
 * temp directories get defaults when they are unset. On the ready event, e-mail notification
 * settings are migrated; under the production profile, room configuration file permissions are
 * fixed and the installer's marker file is removed. A failed start logs the settings and toggles
 * when a context exists, then logs the exception.
 */
@file:JvmName("ApplicationKt")

package com.brarorex.barista

import com.brarorex.barista.configuration.FeatureToggles
import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.migration.FixForProductsConfigurationMigration
import com.brarorex.barista.migration.fixFilePermissionsForDefaultRoomConfigurationFiles
import com.brarorex.barista.migration.migrateEmailNotificationSettings
import mu.KotlinLogging
import org.springframework.beans.factory.getBeanProvider
import org.springframework.boot.SpringApplication
import org.springframework.boot.context.event.ApplicationFailedEvent
import org.springframework.boot.context.event.ApplicationPreparedEvent
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.ApplicationListener
import org.springframework.context.event.ContextClosedEvent
import org.springframework.core.env.Profiles
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths

private val log = KotlinLogging.logger {}

/**
 * Name of the marker file under app/ that removeInstallerWaitingForApplicationReadyFile deletes
 * once a production instance is ready.
 */
private const val INSTALLER_WAITING_FOR_APPLICATION_READY_FILE = ".installer-waiting-for-application-ready"

fun main(args: Array<String>) {
    log.debug { "System properties: ${System.getProperties()}" }
    // FixForProductsConfigurationMigration opens the database before applicationPrepare runs.
    loadDerbyConfiguration()

    val app = SpringApplication(Application::class.java)
    // FixForProductsConfigurationMigration and contextClosed are registered only on this
    // command-line path, not in Application.configure.
    app.addListeners(
        applicationPrepare,
        applicationFailed,
        applicationStarted,
        contextClosed,
        FixForProductsConfigurationMigration()
    )
    app.run(*args)
}

/**
 * Only unset or empty properties are replaced, so values passed as -D flags are kept; relative
 * defaults resolve against the working directory, e.g. a process started in /opt/x gets
 * /opt/x/data/derby, while the temp folder goes under java.io.tmpdir.
 */
fun loadDerbyConfiguration() {
    log.debug { "load derby configurations" }
    val derbyHomeKey = "derby.system.home"
    val derbyTempFolderKey = "derby.storage.tempDirectory"

    // Fall back to default Derby locations when the system properties are not set
    val currentDerbyHome = System.getProperty(derbyHomeKey)
    if (currentDerbyHome.isNullOrEmpty()) {
        log.warn { "$derbyHomeKey is empty. Setting it to the default value" }
        System.setProperty(derbyHomeKey, File("data/derby").absolutePath)
    }

    val property = System.getProperty(derbyTempFolderKey)
    if (property.isNullOrEmpty()) {
        log.warn { "$derbyTempFolderKey is empty. Setting it to the default value" }
        val tmpDir = System.getProperty("java.io.tmpdir")
        System.setProperty(derbyTempFolderKey, File("$tmpDir/job-ticketing/data/derby/tmp").absolutePath)
    }

    log.debug { "$derbyHomeKey: ${System.getProperty(derbyHomeKey)}" }
    log.debug { "$derbyTempFolderKey: ${System.getProperty(derbyTempFolderKey)}" }
}

val applicationPrepare: ApplicationListener<ApplicationPreparedEvent> = ApplicationListener {
    it.applicationContext
    loadDerbyConfiguration()
}

val applicationFailed: ApplicationListener<ApplicationFailedEvent> = ApplicationListener {
    val applicationContext = it.applicationContext

    // The context is null when startup fails before it is created, so bean lookups are skipped in
    // that case; getObject itself throws if the bean cannot be provided.
    if (applicationContext != null && applicationContext.isActive) {
        log.info { "Application settings: " + applicationContext.getBeanProvider<ApplicationSettings>().`object` }
        log.info { "Feature toggles: " + applicationContext.getBeanProvider<FeatureToggles>().`object` }
    }

    log.error(it.exception) { "PaperCut Job Ticketing failed to start. Please contact PaperCut support." }
}

val applicationStarted: ApplicationListener<ApplicationReadyEvent> = ApplicationListener {
    val applicationContext = it.applicationContext
    migrateEmailNotificationSettings(applicationContext)

    val environment = it.applicationContext.environment
    // Permission fixes and marker removal run only when the production profile is active.
    if (environment.acceptsProfiles(Profiles.of("production"))) {
        fixFilePermissionsForDefaultRoomConfigurationFiles()
        removeInstallerWaitingForApplicationReadyFile()
    }

    log.info { "Application settings: " + it.applicationContext.getBeanProvider<ApplicationSettings>().`object` }
    log.info { "Feature toggles: " + it.applicationContext.getBeanProvider<FeatureToggles>().`object` }
    log.info { "PaperCut Job Ticketing is ready." }
}

private val contextClosed: ApplicationListener<ContextClosedEvent> = ApplicationListener {
    log.info("PaperCut Job Ticketing has been stopped.")
}

/**
 * An IOException from the delete is logged as a warning and swallowed, so a leftover file never
 * stops a ready application; the path is relative to the working directory.
 */
private fun removeInstallerWaitingForApplicationReadyFile() {
    try {
        val path = Paths.get("app", INSTALLER_WAITING_FOR_APPLICATION_READY_FILE)

        if (Files.exists(path)) {
            log.debug("Deleting '{}' file.", INSTALLER_WAITING_FOR_APPLICATION_READY_FILE)
            Files.delete(path)
        }
    } catch (e: IOException) {
        // Do not fail the application because of this, but log it just in case.
        log.warn("Unable to delete '{}' file. Details: {}", INSTALLER_WAITING_FOR_APPLICATION_READY_FILE, e.message)
    }
}
