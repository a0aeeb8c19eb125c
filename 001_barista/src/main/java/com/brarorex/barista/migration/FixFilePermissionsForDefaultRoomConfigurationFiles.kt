/*
 * Migration step that makes the configuration files of the default room, under
 * baseDir/config/rooms/room-01, writable by delegating to makeRoomConfigurationFilesWritable, with
 * begin and end log lines around it.
 */
package com.brarorex.barista.migration

import com.brarorex.barista.domain.room.makeRoomConfigurationFilesWritable
import java.nio.file.Paths
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("com.brarorex.barista.migration.FixFilePermissionsForDefaultRoomConfigurationFiles")

/**
 * baseDir defaults to the current working directory.
 */
fun fixFilePermissionsForDefaultRoomConfigurationFiles(baseDir: String = ".") {
    log.info("[MIGRATION BEGIN] Fixing file permissions for default room configuration files.")

    val defaultRoomConfigurationDir = Paths.get("$baseDir/config/rooms/room-01")
    makeRoomConfigurationFilesWritable(defaultRoomConfigurationDir, log)

    log.info("[MIGRATION END] Fixing file permissions for default room configuration files.")
}
