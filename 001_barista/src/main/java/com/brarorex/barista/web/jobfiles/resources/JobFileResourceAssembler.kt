/*
 * Turns JobFile entities into JobFileResource models. toModel delegates to createModelWithId,
 * which calls instantiateModel to build the resource. It then adds a self link made from
 * UploadJobFileController's mapping plus the entity id.
 */
package com.brarorex.barista.web.jobfiles.resources

import com.brarorex.barista.domain.jobfile.JobFile
import com.brarorex.barista.web.jobfiles.DownloadJobFileController
import com.brarorex.barista.web.jobfiles.UploadJobFileController
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder
import org.springframework.stereotype.Component

@Component
class JobFileResourceAssembler : RepresentationModelAssemblerSupport<JobFile, JobFileResource>(
  UploadJobFileController::class.java,
  JobFileResource::class.java
) {
  override fun toModel(entity: JobFile): JobFileResource {
    return createModelWithId(entity.id, entity)
  }

  override fun instantiateModel(entity: JobFile): JobFileResource {
    // Built from DownloadJobFileController's mapping rather than the upload one, so for id 42 the
    // URL ends in /42 under that controller's path.
    val downloadUrl = WebMvcLinkBuilder.linkTo(DownloadJobFileController::class.java)
      .slash(entity.id)
      .toUri()
      .toString()
    return JobFileResource(entity, downloadUrl)
  }
}
