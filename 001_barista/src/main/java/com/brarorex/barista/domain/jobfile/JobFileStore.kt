/*
 * Keeps job file contents on the local filesystem under the configured store location. save writes
 * a stream into a date-based subdirectory under a random UUID name. It returns metadata whose
 * storeId is the path relative to the location. delete, exists and find each resolve a JobFile by
 * joining the location with that storeId. clean empties the whole location through DirUtils,
 * logging instead of throwing on IOException.
 */
package com.brarorex.barista.domain.jobfile

import com.google.common.io.Files
import com.brarorex.barista.configuration.settings.ApplicationSettings
import com.brarorex.barista.utils.DirUtils
import mu.KotlinLogging
import org.springframework.stereotype.Component
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

@Component
class JobFileStore(settings: ApplicationSettings) {

    private val log = KotlinLogging.logger {}

    private val dateFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd")

    private val location: Path = settings.jobFileStoreLocation.file.toPath()

    init {
        log.info { "Creating job file store in: '$location'." }
    }

    @Throws(JobFileStoreException::class)
    fun save(fileName: String, fileContent: InputStream): JobFileMetadata {
        // The yyyy/MM/dd pattern yields three nested directory levels: year, month and day.
        val storeFileSubDir = LocalDate.now().format(dateFormat)
        // A random name means uploads that share an original file name still get separate store
        // files.
        val storeFileName = UUID.randomUUID().toString()
        val storeFile = File("$location/$storeFileSubDir", storeFileName)
        try {
            Files.createParentDirs(storeFile)
            Files.asByteSink(storeFile).writeFrom(fileContent)
        } catch (e: IOException) {
            throw JobFileStoreException("Unable to create '${storeFile.absolutePath}'.", e)
        }
        // The size is read back from the written file rather than taken from the stream.
        return JobFileMetadata("$storeFileSubDir/$storeFileName", fileName, storeFile.length())
    }

    @Throws(IOException::class)
    fun delete(jobFile: JobFile) {
        // A missing path or a directory is skipped silently, so deleting an already-removed file
        // succeeds.
        if (exists(jobFile)) {
            java.nio.file.Files.delete(Paths.get(location.toString(), jobFile.storeId))
        }
    }

    fun exists(jobFile: JobFile): Boolean {
        val filePath = Paths.get(location.toString(), jobFile.storeId)
        return java.nio.file.Files.exists(filePath) && !java.nio.file.Files.isDirectory(filePath)
    }

    @Throws(JobFileStoreException::class)
    fun find(jobFile: JobFile): File {
        val filePath = Paths.get(location.toString(), jobFile.storeId)
        when {
            // Checked in this order so the message tells whether the path is absent or is a
            // directory.
            !java.nio.file.Files.exists(filePath) ->
                throw JobFileStoreException("Cannot find ${filePath.toAbsolutePath()} file for `$jobFile`")
            java.nio.file.Files.isDirectory(filePath) ->
                throw JobFileStoreException("`$jobFile` resolves to ${filePath.toAbsolutePath()}, which is not a file.")
            else -> return filePath.toFile()
        }
    }

    fun clean() {
        try {
            log.info { "Cleaning up job file store folder: '$location'." }
            DirUtils.cleanup(location)
            log.info { "Cleaning up job file store folder finished." }
        } catch (e: IOException) {
            log.warn(e) { "Unable to clean job file store folder." }
        }
    }

}
