/*
 * Creates comments on orders for the current user. Both paths load the order or throw
 * OrderNotFoundException, resolve the submitter from the security context, save the comment and
 * record a COMMENT_ADDED order notification in the same transaction. submitExternal also limits
 * who may comment. After commit, it hands the comment to CommentNotificationService when the
 * author is an operator.
 */
package com.brarorex.barista.domain.comment;

import com.brarorex.barista.domain.order.Order;
import com.brarorex.barista.domain.order.OrderNotFoundException;
import com.brarorex.barista.domain.order.OrderRepository;
import com.brarorex.barista.domain.ordernotification.CreateOrderNotificationService;
import com.brarorex.barista.domain.ordernotification.OrderNotification;
import com.brarorex.barista.domain.user.User;
import com.brarorex.barista.domain.user.UserRepository;
import com.brarorex.barista.security.BaristaSecurityContext;
import com.brarorex.barista.security.UnauthorizedException;
import com.brarorex.barista.transaction.TransactionSynchronizationKt;
import com.brarorex.barista.web.comments.CommentSubmitRequest;

import kotlin.Unit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.server.mvc.BasicLinkBuilder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommentSubmitService {
    private final CommentRepository commentRepository;
    private final UserRepository userRepository;
    private final OrderRepository orderRepository;
    private final BaristaSecurityContext securityContext;
    private final CommentNotificationService commentNotificationService;
    private final CreateOrderNotificationService createOrderNotificationService;

    @Autowired
    CommentSubmitService(
            CommentRepository commentRepository,
            UserRepository userRepository,
            OrderRepository orderRepository,
            BaristaSecurityContext securityContext,
            CommentNotificationService commentNotificationService,
            CreateOrderNotificationService createOrderNotificationService
    ) {
        this.commentRepository = commentRepository;
        this.userRepository = userRepository;
        this.orderRepository = orderRepository;
        this.securityContext = securityContext;
        this.commentNotificationService = commentNotificationService;
        this.createOrderNotificationService = createOrderNotificationService;
    }

    /**
     * No role or ownership check is made in this method; any caller reaching it can add an
     * internal comment to any existing order.
     */
    @Transactional
    public Comment submitInternal(CommentSubmitRequest commentAddRequest, long orderId) throws InvalidCommentException, OrderNotFoundException {
        Order order = this.orderRepository.findById(orderId)
                .orElseThrow(OrderNotFoundException::new);

        // An unknown user id is tolerated here: submittedBy becomes null and is stored as the
        // author and passed to the notification.
        User submittedBy = this.userRepository.findById(this.securityContext.userId()).orElse(null);

        // Text validation runs inside the factory, so blank text throws InvalidCommentException
        // before anything is saved or notified.
        Comment comment = this.commentRepository.save(
                Comment.internalComment(
                        commentAddRequest,
                        submittedBy,
                        order
                )
        );

        createOrderNotificationService.invoke(
                OrderNotification.Type.COMMENT_ADDED,
                order,
                submittedBy
        );

        return comment;
    }

    @Transactional
    public Comment submitExternal(CommentSubmitRequest commentSubmitRequest, long orderId) throws InvalidCommentException, OrderNotFoundException, UnauthorizedException {
        Order order = this.orderRepository.findById(orderId)
                .orElseThrow(OrderNotFoundException::new);

        User submittedBy = this.userRepository.findById(this.securityContext.userId()).orElse(null);

        // Operators may comment on any order; other users only on orders whose owner id equals
        // their own.
        if (!this.securityContext.user().isInRole("OPERATOR") && !order.getUser().getId().equals(submittedBy.getId())) {
            throw new UnauthorizedException();
        }

        Comment comment = Comment.externalComment(commentSubmitRequest, submittedBy, order);

        // The return value of save is not used; the callback below and the method's result both
        // refer to the instance built above.
        this.commentRepository.save(comment);

        createOrderNotificationService.invoke(
                OrderNotification.Type.COMMENT_ADDED,
                order,
                submittedBy
        );

        // The customer notification is deferred through afterCommit so it is tied to the commit of
        // the saved comment, not sent while the transaction is still open.
        TransactionSynchronizationKt.afterCommit(() -> {
            // Only comments from operators trigger a notification to the customer
            if (this.securityContext.user().isInRole("OPERATOR")) {
                // The current request's mapping is turned into a link string here and passed along
                // with the comment for use in the notification.
                this.commentNotificationService.customerReceivedOperatorComment(
                        comment,
                        BasicLinkBuilder.linkToCurrentMapping().toString()
                );
            }

            // The callback is a Kotlin function and must return Unit; Unit.INSTANCE is its only
            // value.
            return Unit.INSTANCE;
        });

        return comment;
    }
}
