package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.List;

/**
 * A table cell, holding its blocks in document order.
 *
 * <p>Table cells can hold nested tables, so a cell is a list of blocks.
 */
public final class TextCell {


	/** The cell's address. */
	final String address;

	/** The blocks, paragraphs and nested tables. */
	final List<TextBlock> blocks = new ArrayList<>();

	/** The grid columns this cell spans. */
	int gridSpan = 1;

	/** True where this cell continues a vertical merge started above. */
	boolean mergeContinue;

	/** True where this cell starts a vertical merge. */
	boolean mergeRestart;


	/**
	 * New cells span one grid column and take part in no vertical merge until the builder sets
	 * otherwise.
	 */
	TextCell(final String address) {
		this.address = address;
	}


	/**
	 * Returns the cell's address.
	 *
	 * @return the cell's address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns the blocks, paragraphs and nested tables.
	 *
	 * @return the blocks, paragraphs and nested tables
	 */
	public List<TextBlock> getBlocks() {
		return java.util.Collections.unmodifiableList(blocks);
	}

	/**
	 * Returns the grid columns this cell spans.
	 *
	 * @return the grid columns this cell spans
	 */
	public int getGridSpan() {
		return gridSpan;
	}

	/**
	 * Returns whether this cell continues a vertical merge started above.
	 *
	 * @return whether this cell continues a vertical merge started above
	 */
	public boolean isMergeContinue() {
		return mergeContinue;
	}

	/**
	 * Returns whether this cell starts a vertical merge.
	 *
	 * @return whether this cell starts a vertical merge
	 */
	public boolean isMergeRestart() {
		return mergeRestart;
	}

	/**
	 * Accumulates all paragraphs under this cell, descending into nested tables.
	 *
	 * @param out the list to add the paragraph texts to
	 */
	void paragraphs(final List<String> out) {
		for (TextBlock b : blocks) {
			// Tables are flattened to their cell paragraphs; the table's own text form is never
			// added, so no tab or newline separators reach the output.
			if (b.kind == TextBlock.Kind.TABLE) {
				for (TextRow r : b.rows) {
					for (TextCell c : r.cells) c.paragraphs(out);
				}
			} else {
				// Every non-table block adds one entry, chart text and empty paragraphs included,
				// so the output size matches the paragraph count.
				out.add(b.getText());
			}
		}
	}

}
