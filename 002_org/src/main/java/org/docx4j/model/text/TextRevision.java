package org.docx4j.model.text;

import java.util.Objects;

/**
 * A tracked revision: its type, and the author and date as recorded.
 */
public final class TextRevision {

	/** The revision's kind. */
	public enum Type { INSERTION, DELETION }

	private final Type type;
	private final String author;
	private final String date;

	public TextRevision(Type type, String author, String date) {
		this.type = Objects.requireNonNull(type);
		this.author = author;
		this.date = date;
	}

	public Type getType() {
		return type;
	}

	/** The author, verbatim; {@code null} when none is recorded. */
	public String getAuthor() {
		return author;
	}

	/** The date string, verbatim; {@code null} when none is recorded. */
	public String getDate() {
		return date;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(o instanceof TextRevision)) {
			return false;
		}
		TextRevision r = (TextRevision) o;
		return type == r.type && Objects.equals(author, r.author) && Objects.equals(date, r.date);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, author, date);
	}

	@Override
	public String toString() {
		// For example, "DELETION by A" when there is no date, or just "INSERTION" when neither
		// author nor date is recorded.
		return type + (author == null ? "" : " by " + author) + (date == null ? "" : " " + date);
	}

}
