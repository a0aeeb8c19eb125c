/*
 * Represents a comment as a HATEOAS model, reading the Comment entity's id, text, submission time,
 * internal flag, author and email notification status once in the constructor. Each private field
 * is exposed to JSON through @JsonProperty, and the links are held by RepresentationModel. The
 * @Relation names it "comment" when single and "comments" inside a collection.
 */
package com.brarorex.barista.web.comments;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.brarorex.barista.domain.comment.Comment;
import com.brarorex.barista.domain.emailnotification.EmailNotificationStatus;
import com.brarorex.barista.domain.user.User;

import java.time.Instant;

import org.springframework.hateoas.RepresentationModel;
import org.springframework.hateoas.server.core.Relation;

@Relation(value = "comment", collectionRelation = "comments")
public class CommentResource extends RepresentationModel<CommentResource> {
    @JsonProperty
    private final Long id;
    @JsonProperty
    private final String text;
    @JsonProperty
    private final Instant submitted;
    @JsonProperty
    private final boolean internal;
    /**
     * The author is the domain User object itself, so its JSON shape is whatever the User type's
     * own Jackson mapping produces.
     */
    @JsonProperty
    private final User author;
    @JsonProperty
    private final EmailNotificationStatus emailNotificationStatus;

    /**
     * The entity must be non-null, since every field is read from it without a check.
     */
    public CommentResource(final Comment entity) {
        this.id = entity.getId();
        this.text = entity.getText();
        this.submitted = entity.getSubmitted();
        this.internal = entity.isInternal();
        this.author = entity.getUser();
        this.emailNotificationStatus = entity.getEmailNotificationStatus();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("text", text)
                .add("submitted", submitted)
                .add("internal", internal)
                .add("author", author)
                .add("emailNotificationStatus", emailNotificationStatus)
                .toString();
    }
}
