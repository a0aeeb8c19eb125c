package org.docx4j.model.text;

import java.util.Locale;

/**
 * The group a finding falls in for a given set of options: what Office would fetch or run,
 * what is in the text but not seen as the text says, what is left out of the text, and the
 * rest of the inventory.
 */
public enum Group {

	ACTIVE, UNSEEN, OMITTED, INFO;

	/** The group's key in the metadata counts: its name in lower case. */
	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}
}
