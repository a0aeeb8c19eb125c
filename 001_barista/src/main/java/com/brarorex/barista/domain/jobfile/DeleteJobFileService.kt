/*
 * Deletes a job file for a given principal inside one transaction. It looks the record up, checks
 * isAuthorizedToDelete, then removes the stored bytes and then the database row.
 */
package com.brarorex.barista.domain.jobfile

import com.brarorex.barista.security.BaristaPrincipal
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class DeleteJobFileService(
    private val jobFileStore: JobFileStore,
    private val jobFileRepository: JobFileRepository
) {

    @Transactional
    operator fun invoke(id: Long, principal: BaristaPrincipal) {
        val jobFile = jobFileRepository.findById(id).orElseThrow { JobFileNotFound() }
        when (principal.isAuthorizedToDelete(jobFile)) {
            true -> {
                // The stored file goes first, so if the store throws IOException the repository
                // delete never runs.
                jobFileStore.delete(jobFile)
                jobFileRepository.delete(jobFile)
            }
            false -> throw UnauthorizedAccess()
        }
    }

    class JobFileNotFound : RuntimeException()
    class UnauthorizedAccess : RuntimeException()
}
