package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One comment: its author, initials and date, its blocks of text, whether it is resolved, and
 * its thread of replies.
 */
public final class TextComment {

	/** The comment id. */
	final String id;

	/** The author, or null. */
	String author;

	/** The author's initials, or null. */
	String initials;

	/** The date as text, or null. */
	String date;

	/** The id of the comment this one replies to, or null. */
	String parentId;

	/** Whether the comment is marked done. */
	boolean resolved;

	/** The comment's blocks. */
	final List<TextBlock> blocks = new ArrayList<>();

	/** The replies, in document order. */
	final List<TextComment> replies = new ArrayList<>();

	TextComment(final String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	public String getInitials() {
		return initials;
	}

	public String getDate() {
		return date;
	}

	public String getParentId() {
		return parentId;
	}

	public boolean isResolved() {
		return resolved;
	}

	public List<TextBlock> getBlocks() {
		return Collections.unmodifiableList(blocks);
	}

	public List<TextComment> getReplies() {
		return Collections.unmodifiableList(replies);
	}
}
