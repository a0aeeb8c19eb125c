/*
 * Produces zip backups of the Derby database and compresses Derby tables to reclaim disk space. A
 * backup asks Derby to copy the database into a temporary folder under the backup directory, zips
 * every file there using paths relative to that folder, and then removes the folder. Both
 * operations are synchronized so calls on one instance never overlap. Both also run with
 * NOT_SUPPORTED propagation, so any caller transaction is suspended while the Derby system
 * procedures run.
 */
package com.brarorex.barista.domain.backup

import com.brarorex.barista.utils.DirUtils
import java.io.BufferedOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.streams.asSequence
import mu.KotlinLogging
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Propagation
import org.springframework.transaction.annotation.Transactional

@Service
class DatabaseBackupService(
    private val jdbcTemplate: JdbcTemplate,
) {
    private val log = KotlinLogging.logger {}
    /**
     * Milliseconds in the stamp make clashing file names rare; the counter loop below handles the
     * rest.
     */
    private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS")

    companion object {
        /**
         * Dependency-safe order for pruned tables (child rows before parents).
         */
        val PRUNED_ORDER_TABLES: List<String> = listOf(
            "comment",
            "order_notification",
            "order_job_files",
            "job_file",
            "cost_estimate_item",
            "cost_estimate",
            "binding_attribute",
            "binding",
            "custom_field",
            "custom",
            "order",
        )
    }

    /**
     * Creates a backup zip using Derby's online backup program and returns the created zip file path.
     *
     * This **must not** run inside a transaction context.
     */
    @Synchronized
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    fun backupDatabaseToZip(backupDirectory: Path = Paths.get("data", "backups")): Path {
        val timestamp = LocalDateTime.now().format(timestampFormat)
        val parentDir = backupDirectory.toAbsolutePath()
        Files.createDirectories(parentDir)

        var zipFile = parentDir.resolve("prune-backup-$timestamp.zip")
        var counter = 1
        // If the zip name is taken, a counter suffix is tried from 1 upward, giving
        // prune-backup-<stamp>-1.zip, then -2, and so on.
        while (Files.exists(zipFile)) {
            zipFile = parentDir.resolve("prune-backup-$timestamp-$counter.zip")
            counter++
        }

        // The temporary folder is created inside the backup directory itself, under a random name
        // that begins with the timestamp.
        val tempDir = Files.createTempDirectory(parentDir, "prune-backup-$timestamp-")
        // The flag is set only after the zip stream has closed, so an exception at any earlier
        // step makes the finally block delete the partial zip.
        var completed = false

        try {
            log.info { "Starting online Derby database backup to '$zipFile'." }
            jdbcTemplate.update(
                "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)",
                tempDir.toAbsolutePath().toString(),
            )

            ZipOutputStream(BufferedOutputStream(Files.newOutputStream(zipFile))).use { zos ->
                Files.walk(tempDir).use { paths ->
                    paths.asSequence()
                        .filter { !Files.isDirectory(it) }
                        .forEach { file ->
                            val relativePath = tempDir.relativize(file).toString().replace("\\", "/")
                            zos.putNextEntry(ZipEntry(relativePath))
                            Files.copy(file, zos)
                            zos.closeEntry()
                        }
                }
            }

            completed = true
            log.info { "Completed online Derby database backup: '$zipFile'." }
            return zipFile
        } finally {
            if (!completed) {
                runCatching { Files.deleteIfExists(zipFile) }
                    .onFailure { e -> log.warn(e) { "Failed to delete incomplete backup zip '$zipFile'." } }
            }
            // The temporary copy is removed on success and on failure alike. Cleanup errors are
            // only logged, so they never replace the returned path or the original exception.
            runCatching { DirUtils.cleanup(tempDir) }
                .onFailure { e -> log.warn(e) { "Failed to clean up temporary backup directory '$tempDir'." } }
        }
    }

    /**
     * Compresses pruned Derby tables to reclaim file space.
     *
     * This **must not** run inside a transaction context.
     */
    @Synchronized
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    fun compressPrunedTables(tableNames: Collection<String> = PRUNED_ORDER_TABLES) {
        // An empty collection returns at once, without logging or calling Derby.
        if (tableNames.isEmpty()) return
        log.info { "Compressing ${tableNames.size} Derby table(s) to reclaim disk space." }
        for (tableName in tableNames) {
            try {
                // Each table is resolved in the connection's current schema and compressed
                // separately, in the order given.
                jdbcTemplate.update(
                    "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(CURRENT SCHEMA, ?, 1)",
                    tableName,
                )
            } catch (e: Exception) {
                // A failure on one table is logged and the loop continues, so the remaining tables
                // are still compressed.
                log.warn(e) { "Failed to compress Derby table '$tableName'." }
            }
        }
    }
}
