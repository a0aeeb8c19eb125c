/*
 * Turns an Order into a full OrderResource for the REST API, with its job files and hypermedia
 * links. toModel drives the flow. createModelWithId, from the Spring HATEOAS support class, calls
 * instantiateModel and adds a self link ending in the order id under OrderController's mapping.
 * links then appends comment links chosen by the caller's role, so the same order yields different
 * link sets for different users.
 */
package com.brarorex.barista.web.orders.resources

import com.brarorex.barista.domain.jobfile.JobFile
import com.brarorex.barista.domain.jobfile.JobFileStore
import com.brarorex.barista.domain.order.Order
import com.brarorex.barista.domain.order.productmatching.ProductMatcher
import com.brarorex.barista.security.BaristaSecurityContext
import com.brarorex.barista.web.jobfiles.DownloadJobFileController
import com.brarorex.barista.web.orders.OrderCommentsController
import com.brarorex.barista.web.orders.OrderController
import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.methodOn
import org.springframework.stereotype.Component

@Component
class OrderResourceAssembler(
    private val securityContext: BaristaSecurityContext,
    private val jobFileStore: JobFileStore,
    private val productMatcher: ProductMatcher
) : RepresentationModelAssemblerSupport<Order, OrderResource>(OrderController::class.java, OrderResource::class.java) {

    override fun instantiateModel(entity: Order): OrderResource {
        val jobFiles = entity.jobFiles.map { toResource(it) }
        // productMatcher is invoked directly on the order, and securityContext.user() is read on
        // every conversion, so the resource carries whichever user the context holds at that
        // moment.
        return OrderResource(entity, jobFiles, productMatcher(entity), securityContext.user())
    }

    /**
     * The self link must exist before the extra links are added, since createModelWithId is what
     * builds the resource that receives them.
     */
    public override fun toModel(entity: Order) : OrderResource {
        val resource = createModelWithId(entity.id, entity)
        resource.add(links(entity))
        return resource
    }

    /**
     * downloadUrl is null for deleted files and for files the store no longer has. The store is
     * only asked about files not already flagged deleted.
     */
    private fun toResource(entity: JobFile) : OrderResource.JobFile {
        return OrderResource.JobFile(entity.id, entity.name, entity.size, entity.uploadedOn,
                entity.uploadedBy, entity.deleted, entity.deletedOn, entity.deletedBy, entity.pageAnalysis,
                entity.pageMetadata, jobFileDownloadUrl(entity))
    }

    /**
     * OPERATOR users get four links: status, comments, internal and external submission. Everyone
     * else gets only comments and external submission, so they never receive a link for internal
     * comments.
     */
    private fun links(entity: Order) =
            if (securityContext.user().isInRole("OPERATOR")) {
                listOf(statusLink(entity), commentLink(entity), internalCommentsLink(entity), externalCommentsLink(entity))
            } else {
                listOf(commentLink(entity), externalCommentsLink(entity))
            }

    /**
     * Built from path segments, giving the OrderController base path followed by /{id}/status.
     */
    private fun statusLink(entity: Order) =
            linkTo(OrderController::class.java).slash(entity.id).slash("status").withRel("status")

    private fun commentLink(entity: Order) =
            linkTo(methodOn(OrderCommentsController::class.java).comments(entity.id)).withRel("comments")

    /**
     * methodOn only records the call to build the URI from the mapping and the id, so the null
     * argument is never used.
     */
    private fun internalCommentsLink(entity: Order) =
            linkTo(methodOn(OrderCommentsController::class.java).submitInternalComment(entity.id, null)).withRel("commentsInternal")

    private fun externalCommentsLink(entity: Order) =
            linkTo(methodOn(OrderCommentsController::class.java).submitExternalComment(entity.id, null)).withRel("commentsExternal")

    // Only files that are not deleted and still present in the store get a download URL
    private fun jobFileDownloadUrl(entity: JobFile) =
            entity
                    .takeUnless { it.deleted || !jobFileStore.exists(it) }
                    ?.let { linkTo(DownloadJobFileController::class.java)
                            .slash(it.id)
                            .toUri()
                            .toString()
            }
}
