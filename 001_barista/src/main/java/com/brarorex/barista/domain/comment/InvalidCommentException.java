/*
 * Checked exception whose message explains why a comment is invalid.
 */
package com.brarorex.barista.domain.comment;

public class InvalidCommentException extends Exception {

    public InvalidCommentException(String message) {
        super(message);
    }
}
