/*
 * Persisted comment on an order, written by a user and flagged as internal or external. Instances
 * are built only through the internalComment and externalComment factories, which validate and
 * strip the text. The submission time is fixed when the object is constructed. The email
 * notification status starts null and is set afterwards through updateEmailNotificationStatus.
 */
package com.brarorex.barista.domain.comment;

import com.google.common.base.MoreObjects;
import com.brarorex.barista.domain.BaristaEntity;
import com.brarorex.barista.domain.emailnotification.EmailNotificationStatus;
import com.brarorex.barista.domain.order.Order;
import com.brarorex.barista.domain.user.User;
import com.brarorex.barista.web.comments.CommentSubmitRequest;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;

import java.time.Instant;

import org.springframework.util.StringUtils;

@Entity
public class Comment extends BaristaEntity {

    @Lob
    private String text;
    /**
     * Initialised at construction, so a new comment records when the object was built, not when it
     * was saved.
     */
    private final Instant submitted = Instant.now();
    private boolean internal;
    @Enumerated(EnumType.STRING)
    private EmailNotificationStatus emailNotificationStatus;

    @ManyToOne
    private User user;
    @ManyToOne
    private Order order;

    protected Comment() {
    }

    /**
     * Only the text is checked; user and order are stored exactly as given, including null.
     */
    private Comment(CommentSubmitRequest commentAddRequest, User user, Order order, boolean internal) throws InvalidCommentException {
        this();

        this.text = validateText(commentAddRequest.getText());
        this.user = user;
        this.order = order;
        this.internal = internal;
    }

    /**
     * Package-private, so internal comments can only be created from inside this package, as
     * CommentSubmitService does.
     */
    static Comment internalComment(CommentSubmitRequest commentAddRequest, User user, Order order) throws InvalidCommentException {
        return new Comment(commentAddRequest, user, order, true);
    }

    public static Comment externalComment(CommentSubmitRequest commentAddRequest, User user, Order order) throws InvalidCommentException {
        return new Comment(commentAddRequest, user, order, false);
    }

    public String getText() {
        return text;
    }

    public Instant getSubmitted() {
        return submitted;
    }

    public boolean isInternal() {
        return internal;
    }

    public EmailNotificationStatus getEmailNotificationStatus() {
        return emailNotificationStatus;
    }

    public User getUser() {
        return user;
    }

    public Order getOrder() {
        return order;
    }

    /**
     * The status is replaced outright; no transition between values is enforced here.
     */
    public void updateEmailNotificationStatus(EmailNotificationStatus emailNotificationStatus) {
        this.emailNotificationStatus = emailNotificationStatus;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("text", text)
                .add("submitted", submitted)
                .add("internal", internal)
                .add("emailNotificationStatus", emailNotificationStatus)
                .add("user", user)
                .add("order", order.getId())
                .toString();
    }

    /**
     * hasText rejects null, empty and whitespace-only text. Accepted text is stripped at both
     * ends, so "  hi \n" is stored as "hi".
     */
    private String validateText(String text) throws InvalidCommentException {
        if (!StringUtils.hasText(text)) {
            throw new InvalidCommentException("text is required");
        }

        return text.strip();
    }
}
