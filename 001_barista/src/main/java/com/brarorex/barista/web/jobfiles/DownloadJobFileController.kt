/*
 * Serves a stored job file as a binary attachment download. The service resolves the id to a name
 * and a file on disk. The handler builds a Content-Disposition header that carries both an ASCII
 * filename and a UTF-8 encoded filename*, then streams the file. Missing and unauthorized files
 * both yield 404, and read failures redirect to /404.
 */
package com.brarorex.barista.web.jobfiles

import com.brarorex.barista.domain.jobfile.DownloadJobFileService
import com.brarorex.barista.domain.jobfile.DownloadJobFileService.JobFileNotFound
import com.brarorex.barista.domain.jobfile.DownloadJobFileService.UnauthorizedAccess
import mu.KotlinLogging
import org.springframework.core.io.FileSystemResource
import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.notFound
import org.springframework.http.ResponseEntity.ok
import org.springframework.http.ResponseEntity.status
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import java.nio.charset.StandardCharsets

@Controller
@RequestMapping("/files")
class DownloadJobFileController(private val jobFileDownloadService: DownloadJobFileService) {

    private val log = KotlinLogging.logger {}

    /**
     * No principal is taken here, so any access check happens inside DownloadJobFileService.
     */
    @GetMapping("/{id}") fun invoke(@PathVariable id: Long): ResponseEntity<Any> {
        return try {
            val downloadableFile = jobFileDownloadService(id)

            val headers = HttpHeaders()

            // Built only to reuse Spring's UTF-8 percent-encoding of the name for the filename*
            // parameter.
            val disposition = ContentDisposition.builder("attachment").filename(downloadableFile.name, StandardCharsets.UTF_8).build()
            // ASCII-only plain filename, with the encoded filename* kept for clients that support it
            val fallbackName = "[^\\x00-\\x7F]|[\"\\\\]".toRegex().replace(downloadableFile.name, "_")
            val dispositionStr = disposition.toString()
            // Everything after filename*= in Spring's output is spliced in, so the header holds
            // the sanitized plain name first and the encoded name second.
            val contentDisposition = if (dispositionStr.contains("filename*=")) {
                "attachment; filename=\"$fallbackName\"; filename*=${dispositionStr.substringAfter("filename*=")}"
            } else {
                "attachment; filename=\"$fallbackName\""
            }
            // The length comes from the file on disk, and the body streams from that same file.
            headers.contentLength = downloadableFile.file.length()
            headers["Content-Type"] = "application/octet-stream"
            headers["Content-Disposition"] = contentDisposition

            ok().headers(headers).body(FileSystemResource(downloadableFile.file))
        } catch (found: JobFileNotFound) {
            notFound().build()
        } catch (access: UnauthorizedAccess) {
            // A denied user gets the same 404 as for a missing file, so the response does not
            // reveal that the file exists.
            log.warn { "Unauthorized access to job file {id=$id}." }
            notFound().build()
        } catch (e: DownloadJobFileService.ErrorReadingFileFromStore) {
            log.warn(e) { "Cannot read job file from the store." }
            // A read failure becomes a 302 redirect to the /404 page instead of an error status.
            status(HttpStatus.FOUND).header("Location", "/404").build()
        }
    }

}
