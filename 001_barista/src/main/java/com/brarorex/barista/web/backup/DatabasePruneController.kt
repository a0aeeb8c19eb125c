/*
 * Exposes one POST endpoint, limited to the OPERATOR role, that asks DatabasePruneService to back
 * up and prune the database and replies with a JSON message. The request's security context is not
 * passed on as is. Only its Authentication object is copied into a new context, and the service
 * receives that new context.
 */
package com.brarorex.barista.web.backup

import com.brarorex.barista.domain.backup.DatabasePruneService
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.security.access.prepost.PreAuthorize
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping(path = ["/api/database/prune"], produces = [MediaType.APPLICATION_JSON_VALUE])
class DatabasePruneController(private val databasePruneService: DatabasePruneService) {

    @RequestMapping(method = [RequestMethod.POST])
    @PreAuthorize("hasRole('OPERATOR')")
    fun prune(): ResponseEntity<DatabasePruneResponse> {
        // Hand the caller's authentication to the service in a security context of its own
        databasePruneService.backupAndPrune(
            securityContext = SecurityContextHolder.createEmptyContext()
                .also { it.authentication = SecurityContextHolder.getContext().authentication })

        // The 202 body is built only after backupAndPrune returns. If that call throws, the
        // exception propagates and no message is sent.
        return ResponseEntity
            .accepted()
            .body(DatabasePruneResponse("Database backup and prune started."))
    }

    data class DatabasePruneResponse(
        val message: String
    )
}
