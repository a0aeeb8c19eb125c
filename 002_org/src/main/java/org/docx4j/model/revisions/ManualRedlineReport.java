/*
 * What ManualRedline converted (or, in a preview, would convert) and what it left alone and why.
 */
package org.docx4j.model.revisions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ManualRedlineReport {

	/** What marked the content as a change. */
	public enum Kind { STRIKE, DOUBLE_STRIKE, STYLE_STRIKE, UNDERLINE, COLOUR, SEPARATOR_SPACE, PARAGRAPH_MARK }

	/** Why struck content was left alone. */
	public enum Reason { IN_TRACKED_CHANGE, MATH, FIELD, COMMENT, STYLE_STRIKE, PARAGRAPH_MARK }

	public enum Type { INSERTION, DELETION, BOTH }

	/** Struck content left as it is. */
	public static final class Left {
		private final Reason reason;
		private final String part;
		private final String address;
		private final String text;

		public Left(Reason reason, String part, String address, String text) {
			this.reason = reason;
			this.part = part;
			this.address = address;
			this.text = text;
		}

		public Reason getReason() { return reason; }
		public String getPart() { return part; }
		public String getAddress() { return address; }
		public String getText() { return text; }

		@Override
		public String toString() {
			return "left (" + reason + ") in " + part + (address == null ? "" : " at " + address) + ": \"" + text + "\"";
		}
	}

	/** One tracked change made (or to be made). own: made from this run's own formatting. */
	public static final class Change {
		private final Kind kind;
		private final Type type;
		private final boolean own;
		private final String part;
		private final String address;
		private final String text;
		private final int runs;

		public Change(Kind kind, Type type, boolean own, String part, String address, String text, int runs) {
			this.kind = kind;
			this.type = type;
			this.own = own;
			this.part = part;
			this.address = address;
			this.text = text;
			this.runs = runs;
		}

		public Kind getKind() { return kind; }
		public Type getType() { return type; }
		public boolean isOwn() { return own; }
		public String getPart() { return part; }
		public String getAddress() { return address; }
		public String getText() { return text; }
		public int getRuns() { return runs; }

		@Override
		public String toString() {
			return type + " (" + kind + ") in " + part + (address == null ? "" : " at " + address) + ": \"" + text + "\"";
		}
	}

	private final boolean preview;
	private final List<Change> changes = new ArrayList<>();
	private final List<Left> left = new ArrayList<>();
	private int strikeAndUnderline;

	public ManualRedlineReport(boolean preview) {
		this.preview = preview;
	}

	void add(Left l) {
		left.add(l);
	}

	void add(Change c) {
		changes.add(c);
	}

	/** Counts a run both struck and underlined (converted as a deletion). */
	void strikeAndUnderline() {
		strikeAndUnderline++;
	}

	/** Whether nothing was changed: the report tells what a conversion would do. */
	public boolean isPreview() {
		return preview;
	}

	public List<Change> getChanges() {
		return Collections.unmodifiableList(changes);
	}

	public List<Left> getLeft() {
		return Collections.unmodifiableList(left);
	}

	/** How many runs were both struck and underlined. */
	public int getStrikeAndUnderline() {
		return strikeAndUnderline;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(preview ? "Preview: " : "");
		sb.append(changes.size()).append(" change(s), ").append(left.size()).append(" left");
		if (strikeAndUnderline > 0) {
			sb.append(", ").append(strikeAndUnderline).append(" struck and underlined");
		}
		for (Change c : changes) {
			sb.append('\n').append("  ").append(c);
		}
		for (Left l : left) {
			sb.append('\n').append("  ").append(l);
		}
		return sb.toString();
	}
}
