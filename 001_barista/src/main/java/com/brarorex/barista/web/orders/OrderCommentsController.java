/*
 * Exposes the comments on one order through a listing, an operator-only internal submission, and
 * an external submission with no role annotation. Each endpoint delegates to a comment service and
 * turns its exceptions into HTTP statuses: refusal to 403, missing order to 404, invalid comment
 * to 400 with a GrumpyResponse body. A successful submission answers 201 with a Location header
 * and the created comment as a CommentResource. For listing and external submission, whether the
 * caller may act is decided inside the services, not by annotations here.
 */
package com.brarorex.barista.web.orders;

import com.brarorex.barista.domain.comment.Comment;
import com.brarorex.barista.domain.comment.CommentSubmitService;
import com.brarorex.barista.domain.comment.CommentsService;
import com.brarorex.barista.domain.comment.InvalidCommentException;
import com.brarorex.barista.domain.order.OrderNotFoundException;
import com.brarorex.barista.security.UnauthorizedException;
import com.brarorex.barista.web.GrumpyResponse;
import com.brarorex.barista.web.GrumpyResponseKt;
import com.brarorex.barista.web.comments.CommentResource;
import com.brarorex.barista.web.comments.CommentResourceAssembler;
import com.brarorex.barista.web.comments.CommentSubmitRequest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.CollectionModel;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/orders/{id}/comments", produces = "application/json")
public class OrderCommentsController {
    private static final Logger log = LoggerFactory.getLogger(OrderCommentsController.class);

    private final CommentSubmitService commentSubmitService;

    private final CommentsService commentsService;

    @Autowired
    public OrderCommentsController(CommentSubmitService commentSubmitService, CommentsService commentsService) {
        this.commentSubmitService = commentSubmitService;
        this.commentsService = commentsService;
    }

    @GetMapping
    public ResponseEntity<CollectionModel<CommentResource>> comments(@PathVariable long id) {
        try {
            // The service decides both whether the order exists and whether the caller may see it,
            // signalling each with its own nested exception type.
            List<Comment> comments = commentsService.findComments(id);
            // The assembler is created per call because it takes the order id from the path.
            return ResponseEntity.ok(new CommentResourceAssembler(id).toCollectionModel(comments));
        } catch (CommentsService.UnauthorizedAccess e) {
            log.debug("User is not authorized to get comments for order [id={}].", id);
            // The refusal carries no body here, unlike the external submit endpoint, which returns
            // a GrumpyResponse with its 403.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        } catch (CommentsService.OrderNotFound e) {
            log.info("No order found for [id={}].", id);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * The role check runs before the method body, so non-operators are rejected before the service
     * is called and before any comment is stored.
     */
    @PostMapping("/internal")
    @PreAuthorize("hasRole('OPERATOR')")
    public ResponseEntity<?> submitInternalComment(
            @PathVariable long id,
            @RequestBody CommentSubmitRequest request) {
        try {
            var comment = commentSubmitService.submitInternal(request, id);

            // methodOn records a proxied call so the link is built from this method's mapping;
            // order 7 and new comment 42 give a URI ending /api/orders/7/comments/internal/42.
            var location = WebMvcLinkBuilder
                    .linkTo(WebMvcLinkBuilder.methodOn(OrderCommentsController.class).submitInternalComment(id, request))
                    .slash((comment.getId()))
                    .toUri();

            log.info("{} processed successfully. Created {}.", request, comment);
            return ResponseEntity.created(location).body(new CommentResource(comment));
        } catch (InvalidCommentException e) {
            // The exception is the extra argument after the placeholders, so SLF4J logs its stack
            // trace along with the request.
            log.warn("Cannot process {}.", request, e);
            GrumpyResponse response = GrumpyResponseKt.grumpyResponse(e);
            return ResponseEntity.badRequest().body(response);
        } catch (OrderNotFoundException e) {
            log.info("No order found for [id={}].", id);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Any caller reaching this mapping may try; the service throws UnauthorizedException when the
     * submission is not allowed.
     */
    @PostMapping("/external")
    public ResponseEntity<?> submitExternalComment(
        @PathVariable long id,
        @RequestBody CommentSubmitRequest request) {

        try {
            var comment = commentSubmitService.submitExternal(request, id);

            // The Location is built the same way as for internal comments but under the /external
            // path.
            var location = WebMvcLinkBuilder
                    .linkTo(WebMvcLinkBuilder.methodOn(OrderCommentsController.class).submitExternalComment(id, request))
                    .slash((comment.getId()))
                    .toUri();

            log.info("{} processed successfully. Created {}.", request, comment);
            return ResponseEntity.created(location).body(new CommentResource(comment));
        } catch (InvalidCommentException e) {
            log.warn("Cannot process {}.", request, e);
            GrumpyResponse response = GrumpyResponseKt.grumpyResponse(e);
            return ResponseEntity.badRequest().body(response);
        } catch (OrderNotFoundException e) {
            log.info("No order found for [id={}].", id);
            return ResponseEntity.notFound().build();
        } catch (UnauthorizedException e) {
            log.debug("User is not authorized to submit external comment {}.", request);
            GrumpyResponse response = GrumpyResponseKt.grumpyResponse(e);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body(response);
        }
    }
}
