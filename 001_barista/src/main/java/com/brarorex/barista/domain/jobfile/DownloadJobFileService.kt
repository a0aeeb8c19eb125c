/*
 * Turns a job file id into a DownloadableFile for the current user. Both the job file record and
 * the order holding it must exist, or JobFileNotFound is raised. The principal comes from the
 * security context. An authorized principal gets the stored File paired with a name from
 * DownloadableFilenameBuilder; anyone else gets UnauthorizedAccess.
 */
package com.brarorex.barista.domain.jobfile

import com.brarorex.barista.domain.order.OrderRepository
import com.brarorex.barista.security.BaristaSecurityContext
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class DownloadJobFileService(
    private val securityContext: BaristaSecurityContext,
    private val jobFileRepository: JobFileRepository,
    private val orderRepository: OrderRepository,
    private val jobFileStore: JobFileStore
) {

    @Transactional(readOnly = true)
    operator fun invoke(id: Long): DownloadableFile {
        val jobFile = jobFileRepository.findById(id).orElseThrow { JobFileNotFound() }
        // A job file that exists but belongs to no order fails the same way as an unknown id.
        val order = orderRepository.findOneWithJobFile(jobFile)
            ?: throw JobFileNotFound()

        val principal = securityContext.user()
        when (principal.isAuthorizedToDownloadFileFrom(order)) {
            true -> try {
                return DownloadableFile(
                    jobFileStore.find(jobFile),
                    DownloadableFilenameBuilder.build(order, jobFile)
                )
            } catch (e: JobFileStoreException) {
                // Store failures are rewrapped with the original as cause, so callers only handle
                // this service's exception types.
                throw ErrorReadingFileFromStore(e)
            }
            false -> throw UnauthorizedAccess()
        }
    }

    class JobFileNotFound : RuntimeException()
    class UnauthorizedAccess : RuntimeException()
    class ErrorReadingFileFromStore(cause: JobFileStoreException) : RuntimeException(cause)

}
