package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The text of one table row: its address and its cells.
 */
public final class TextRow {

	final String address;
	final List<TextCell> cells = new ArrayList<>();
	/**
	 * This is set by code in the package after construction; it defaults to false.
	 */
	boolean header;

	TextRow(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	/** The row's cells. */
	public List<TextCell> getCells() {
		// This is a read-only view, so cells added later through the field show up in it.
		return Collections.unmodifiableList(cells);
	}

	/** True when this row is a header row. */
	public boolean isHeader() {
		return header;
	}

}
