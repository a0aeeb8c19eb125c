/*
 * REST endpoint that accepts a multipart job file upload for the authenticated user.
 * UploadJobFileService validates and stores the file, and JobFileResourceAssembler turns the
 * result into a resource. The response is 201 Created, with the resource's self link as Location.
 * Validation failures from the service map to 400 responses with a reason body, and every other
 * failure maps to a bare 500. The original filename is logged at each step.
 */
package com.brarorex.barista.web.jobfiles

import com.brarorex.barista.domain.jobfile.UploadJobFileService
import com.brarorex.barista.domain.jobfile.UploadJobFileService.FileTypeBlacklisted
import com.brarorex.barista.domain.jobfile.UploadJobFileService.FilenameTooLong
import com.brarorex.barista.domain.jobfile.UploadJobFileService.JobFileIsEmpty
import com.brarorex.barista.domain.jobfile.UploadJobFileService.JobFileProcessingError
import com.brarorex.barista.security.BaristaPrincipal
import com.brarorex.barista.web.GrumpyReason
import com.brarorex.barista.web.grumpyResponse
import com.brarorex.barista.web.jobfiles.resources.JobFileResourceAssembler
import mu.KotlinLogging
import org.springframework.hateoas.IanaLinkRelations
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.badRequest
import org.springframework.http.ResponseEntity.created
import org.springframework.http.ResponseEntity.status
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile

@RestController @RequestMapping(value = ["/api/jobFiles"], produces = ["application/json"])
class UploadJobFileController(
        private val service: UploadJobFileService,
        private val assembler: JobFileResourceAssembler
) {

    private val log = KotlinLogging.logger {}

    @PostMapping
    fun invoke(@RequestParam("file") file: MultipartFile, @AuthenticationPrincipal principal: BaristaPrincipal): ResponseEntity<Any> {
        return try {
            log.info { "Processing uploaded job file `${file.originalFilename}`." }
            // Throws JobFileIsEmpty, FilenameTooLong, FileTypeBlacklisted or
            // JobFileProcessingError, each handled below.
            val jobFile = service(file, principal)
            log.info { "Job file upload processed successfully. Created $jobFile." }
            val resource = assembler.toModel(jobFile)
            // getRequiredLink throws if the assembler added no self link, and that exception is
            // caught by the Throwable branch below, giving 500.
            created(resource.getRequiredLink(IanaLinkRelations.SELF).toUri()).body<Any>(resource)
        } catch (empty: JobFileIsEmpty) {
            log.info { "Cannot process job file upload. Uploaded file is empty." }
            // Validation failures all return 400, and grumpyResponse builds a body naming the
            // specific reason for the client.
            badRequest().body(grumpyResponse(GrumpyReason.FILE_UPLOAD_EMPTY))
        } catch (ftl: FilenameTooLong) {
            log.info { "Cannot process job file upload. File name must not be longer than 255." }
            badRequest().body(grumpyResponse(GrumpyReason.FILE_UPLOAD_NAME_TOO_LONG))
        } catch (blacklisted: FileTypeBlacklisted) {
            // The message logs the full original filename, not just its extension.
            log.info { "Cannot process job file upload. File type ${file.originalFilename} has been blacklisted." }
            badRequest().body(grumpyResponse(GrumpyReason.FILE_UPLOAD_TYPE_BLACKLISTED))
        } catch (e: JobFileProcessingError) {
            log.error(e) { "Cannot process job file upload. Details: ${e.message ?: "n/a"}" }
            // Processing errors get no body, so the client sees only the status, and details
            // appear only in the error log.
            status(HttpStatus.INTERNAL_SERVER_ERROR).build()
        } catch (e: Throwable) {
            // Catching Throwable means no failure, not even an Error, reaches Spring's handlers,
            // and each ends as a logged 500.
            log.error(e) { "Cannot process job file upload. Details: ${e.message ?: "n/a"}" }
            status(HttpStatus.INTERNAL_SERVER_ERROR).build()
        }
    }

}
