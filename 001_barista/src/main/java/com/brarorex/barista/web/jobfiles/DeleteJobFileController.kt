/*
 * REST endpoint that deletes a job file on behalf of the authenticated user. It delegates the
 * deletion and its checks to DeleteJobFileService and maps the service's outcome to an HTTP
 * status: success, not found or forbidden.
 */
package com.brarorex.barista.web.jobfiles

import com.brarorex.barista.domain.jobfile.DeleteJobFileService
import com.brarorex.barista.domain.jobfile.DeleteJobFileService.JobFileNotFound
import com.brarorex.barista.domain.jobfile.DeleteJobFileService.UnauthorizedAccess
import com.brarorex.barista.security.BaristaPrincipal
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.http.ResponseEntity.notFound
import org.springframework.http.ResponseEntity.ok
import org.springframework.http.ResponseEntity.status
import org.springframework.security.core.annotation.AuthenticationPrincipal
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController @RequestMapping(value = ["/api/jobFiles"], produces = ["application/json"])
class DeleteJobFileController(private val service: DeleteJobFileService) {

    @DeleteMapping("/{id}")
    fun invoke(@PathVariable id: Long, @AuthenticationPrincipal principal: BaristaPrincipal): ResponseEntity<Any> {
        return try {
            service.invoke(id, principal)
            ok().build<Any>()
        } catch (e: JobFileNotFound) {
            notFound().build()
        } catch (e: UnauthorizedAccess) {
            // Unlike the download endpoint, a denied delete reports 403 rather than hiding behind
            // a 404.
            status(HttpStatus.FORBIDDEN).build()
        }
    }

}
