package org.docx4j.model.text;

import java.util.Locale;

/**
 * Whether a person reading the document sees a finding's content: yes, no, differently from
 * what the text says, indeterminate, or not content at all.
 */
public enum Visible {

	YES, NO, DIFFERENTLY, INDETERMINATE, NOT_CONTENT;

	/** The value as it is written in reports: its name in lower case. */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}
}
