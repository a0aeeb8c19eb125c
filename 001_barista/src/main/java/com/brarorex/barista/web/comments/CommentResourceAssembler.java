/*
 * Builds CommentResource models for the comments of one order, with self links derived from the
 * OrderCommentsController mapping. The order id is fixed per instance, so each order needs its own
 * assembler.
 */
package com.brarorex.barista.web.comments;

import com.brarorex.barista.domain.comment.Comment;
import com.brarorex.barista.web.orders.OrderCommentsController;

import org.springframework.hateoas.server.mvc.RepresentationModelAssemblerSupport;

public class CommentResourceAssembler extends RepresentationModelAssemblerSupport<Comment, CommentResource> {
    private final long orderId;

    public CommentResourceAssembler(long orderId) {
        super(OrderCommentsController.class, CommentResource.class);
        this.orderId = orderId;
    }

    @Override
    protected CommentResource instantiateModel(final Comment entity) {
        return new CommentResource(entity);
    }

    @Override
    public CommentResource toModel(final Comment entity) {
        // createModelWithId fills the controller's path variables with orderId and appends the
        // comment id as the final segment of the self link.
        return createModelWithId(entity.getId(), entity, orderId);
    }
}
