/*
 * Text of a new comment; a missing or blank text is rejected when the comment is made.
 */
package com.brarorex.barista.web.comments

data class CommentSubmitRequest(val text: String?)
