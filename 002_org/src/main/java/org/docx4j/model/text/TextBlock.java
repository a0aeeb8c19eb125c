package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.model.chart.ChartDescription;

/**
 * A paragraph-like unit of text.
 *
 * <p>For {@link Kind#PARAGRAPH PARAGRAPH}, {@link #getRuns()}, {@link #getFields()} etc. carry
 * the text. For {@link Kind#TABLE TABLE}, they are empty and {@link #getRows()} carries the grid.
 * For {@link Kind#CHART CHART}, the chart title, header and rows carry the text.
 *
 * <p>Structural information that usually only matters for layout
 * (indentation, alignment, etc.) is often {@code null}.
 */
public final class TextBlock {


	/** The block content category. */
	public enum Kind {

		/** A paragraph. */
		PARAGRAPH,

		/** A table; contents are in {@link #getRows()}. */
		TABLE,

		/**
		 * An embedded chart; contents are the title and rows on {@link #getText()},
		 * the structured form on {@link #getChart()}.
		 */
		CHART
	}

	/** Which part of the document this block came from. */
	public enum Story {

		/** The main document body. */
		MAIN,

		/** A text box or other WordprocessingML shape. */
		TEXT_BOX,

		/** A footnote. */
		FOOTNOTE,

		/** An endnote. */
		ENDNOTE,

		/** A header part. */
		HEADER,

		/** A footer part. */
		FOOTER,

		/** A comment. */
		COMMENT,

		/** A glossary entry. */
		GLOSSARY,

		/** A SmartArt diagram drawing. */
		SMARTART,

		/** Embedded content. */
		EMBEDDED
	}


	/** The block content category. */
	final Kind kind;

	/** Which part of the document this block came from. Mutable. */
	Story story;

	/** Document-order address. */
	final String address;

	/** The paraId attribute. */
	String paraId;

	/** The effective paragraph style name, if any. */
	String style;

	/** The runs. */
	final List<TextRun> runs = new ArrayList<>();

	/** The fields. */
	final List<TextField> fields = new ArrayList<>();

	/** The rows (only for {@link Kind#TABLE TABLE}). */
	final List<TextRow> rows = new ArrayList<>();

	/** True where the block is hidden. */
	boolean hidden;

	/** The number of tracked-change markers seen in this block. */
	int revisions;

	/** The effective left indentation in twentieths of a point (w:ind w:left or w:start). */
	Integer indentLeft;

	/** The effective hanging indentation in twentieths of a point (w:ind w:hanging). */
	Integer indentHanging;

	/** The effective first-line indent in twentieths of a point (w:ind w:firstLine). */
	Integer indentFirstLine;

	/** The effective alignment (left, center, justify, right, distribute), or null. */
	String alignment;

	/** True where the paragraph is monospace. */
	boolean monospace;

	/** The list label, if the paragraph is a list item. */
	String listLabel;

	/** The outline level set via w:outlineLvl on the paragraph, if any. */
	Integer outlineLevel;

	/** The structural numbering, if any. */
	TextNumbering numbering;

	/** True where the paragraph sets w:contextualSpacing, which suppresses spacing between
	  * paragraphs of the same style. Null means the paragraph does not set the property. */
	Boolean contextualSpacing;

	/** True where the paragraph declares a bottom border, which paints a rule after it. */
	boolean bottomBorder;

	/** The note type (footnote or endnote), if this block belongs to a note. */
	String noteType;

	/** The note number assigned by document order. */
	int noteNumber;

	/** The note id as written in the file, if any. */
	String noteId;

	/** The zero-based section index this block belongs to. */
	int section;

	/** True where the block is in simple form. */
	boolean simpleForm;

	/** The chart title, if any. */
	String chartTitle;

	/** The structured form of a chart. */
	ChartDescription chart;

	/** The first row of a chart, the category labels. */
	List<String> chartHeader = java.util.Collections.emptyList();

	/** The remaining rows of a chart, label in the first cell. */
	List<List<String>> chartRows = java.util.Collections.emptyList();


	/**
	 * Only kind, story and address are fixed here; every other field starts at its Java default or
	 * an empty list, so a block built this way reads as plain text with no runs until the
	 * surrounding code fills it.
	 */
	TextBlock(final Kind kind, final Story story, final String address) {
		this.kind = kind;
		this.story = story;
		this.address = address;
	}


	/**
	 * Returns the block content category.
	 *
	 * @return the block content category
	 */
	public Kind getKind() {
		return kind;
	}

	/**
	 * Returns which part of the document this block came from.
	 *
	 * @return which part of the document this block came from
	 */
	public Story getStory() {
		return story;
	}

	/**
	 * Returns the document-order address.
	 *
	 * @return the document-order address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns the paraId attribute.
	 *
	 * @return the paraId attribute
	 */
	public String getParaId() {
		return paraId;
	}

	/**
	 * Returns the effective paragraph style name, if any.
	 *
	 * @return the effective paragraph style name, if any
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * Returns the runs.
	 *
	 * @return the runs
	 */
	public List<TextRun> getRuns() {
		// The view is read-only but live: later additions to the list by code in this package show
		// through a list already handed out.
		return java.util.Collections.unmodifiableList(runs);
	}

	/**
	 * Returns the fields.
	 *
	 * @return the fields
	 */
	public List<TextField> getFields() {
		return java.util.Collections.unmodifiableList(fields);
	}

	/**
	 * Returns the rows (only for {@link Kind#TABLE TABLE}).
	 *
	 * @return the rows (only for {@link Kind#TABLE TABLE})
	 */
	public List<TextRow> getRows() {
		return java.util.Collections.unmodifiableList(rows);
	}

	/**
	 * True where any run is flagged as a placeholder.
	 *
	 * @return the placeholder
	 */
	public boolean isPlaceholder() {
		// Any one placeholder run is enough; a block with no runs is never a placeholder.
		for (TextRun r : runs) {
			if (r.placeholder) return true;
		}
		return false;
	}

	/**
	 * Returns whether it is hidden.
	 *
	 * @return true if it is hidden, otherwise false
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Returns whether it is a textbox.
	 *
	 * @return true if it is textbox, otherwise false
	 */
	public boolean isTextbox() {
		// Depends only on the story, which is mutable, so the answer can change after
		// construction.
		return story == Story.TEXT_BOX;
	}

	/**
	 * Tells whether the block holds at least one image, every image is marked as decorative
	 * and there is no non-empty text.
	 *
	 * @return true if the block contains only decorative imagery
	 */
	public boolean isDecorative() {
		// Starts false so that a block with no images at all, including one with no runs, is never
		// reported as decorative.
		boolean decorative = false;
		for (TextRun r : runs) {
			if (r.kind == TextRun.Kind.IMAGE) {
				// An image with no image data counts as not decorative and ends the check at once,
				// even if other images are decorative.
				if (r.image != null && r.image.isDecorative()) {
					decorative = true;
				} else {
					return false;
				}
			} else if (r.kind == TextRun.Kind.TEXT && !r.text.isEmpty()) {
				return false;
			}
		}
		return decorative;
	}

	/**
	 * Returns the number of tracked-change markers seen in this block.
	 *
	 * @return the number of tracked-change markers seen in this block
	 */
	public int getRevisions() {
		return revisions;
	}

	/**
	 * Returns the effective left indentation in twentieths of a point (w:ind w:left or w:start).
	 *
	 * @return the effective left indentation in twentieths of a point (w:ind w:left or w:start)
	 */
	public Integer getIndentLeft() {
		return indentLeft;
	}

	/**
	 * Returns the effective hanging indentation in twentieths of a point (w:ind w:hanging).
	 *
	 * @return the effective hanging indentation in twentieths of a point (w:ind w:hanging)
	 */
	public Integer getIndentHanging() {
		return indentHanging;
	}

	/**
	 * Returns the effective first-line indent in twentieths of a point (w:ind w:firstLine).
	 *
	 * @return the effective first-line indent in twentieths of a point (w:ind w:firstLine)
	 */
	public Integer getIndentFirstLine() {
		return indentFirstLine;
	}

	/**
	 * Returns the effective alignment (left, center, justify, right, distribute), or null.
	 *
	 * @return the effective alignment (left, center, justify, right, distribute), or null
	 */
	public String getAlignment() {
		return alignment;
	}

	/**
	 * Returns whether the paragraph is monospace.
	 *
	 * @return whether the paragraph is monospace
	 */
	public boolean isMonospace() {
		return monospace;
	}

	/**
	 * Returns the list label, if the paragraph is a list item.
	 *
	 * @return the list label, if the paragraph is a list item
	 */
	public String getListLabel() {
		return listLabel;
	}

	/**
	 * Returns the outline level set via w:outlineLvl on the paragraph, if any.
	 *
	 * @return the outline level set via w:outlineLvl on the paragraph, if any
	 */
	public Integer getOutlineLevel() {
		return outlineLevel;
	}

	/**
	 * Returns the structural numbering, if any.
	 *
	 * @return the numbering
	 */
	public TextNumbering getNumbering() {
		return numbering;
	}

	/**
	 * Returns whether the paragraph sets w:contextualSpacing, or null where it does not set it.
	 *
	 * @return the contextual spacing
	 */
	public Boolean getContextualSpacing() {
		return contextualSpacing;
	}

	/**
	 * Returns whether the paragraph declares a bottom border, which paints a rule after it.
	 *
	 * @return whether the paragraph declares a bottom border, which paints a rule after it
	 */
	public boolean hasBottomBorder() {
		return bottomBorder;
	}

	/**
	 * Returns the note type (footnote or endnote), if this block belongs to a note.
	 *
	 * @return the note type (footnote or endnote), if this block belongs to a note
	 */
	public String getNoteType() {
		return noteType;
	}

	/**
	 * Returns the note number assigned by document order.
	 *
	 * @return the note number assigned by document order
	 */
	public int getNoteNumber() {
		return noteNumber;
	}

	/**
	 * Returns the note id as written in the file, if any.
	 *
	 * @return the note id as written in the file, if any
	 */
	public String getNoteId() {
		return noteId;
	}

	/**
	 * Returns whether the block is in simple form.
	 *
	 * @return the simple form
	 */
	public boolean isSimpleForm() {
		return simpleForm;
	}

	/**
	 * Returns the chart title, if any.
	 *
	 * @return the chart title, if any
	 */
	public String getChartTitle() {
		return chartTitle;
	}

	/**
	 * Returns the structured form of a chart.
	 *
	 * @return the structured form of a chart
	 */
	public ChartDescription getChart() {
		return chart;
	}

	/**
	 * Returns the first row of a chart, the category labels.
	 *
	 * @return the first row of a chart, the category labels
	 */
	public List<String> getChartHeader() {
		return java.util.Collections.unmodifiableList(chartHeader);
	}

	/**
	 * Returns the remaining rows of a chart, label in the first cell.
	 *
	 * @return the remaining rows of a chart, label in the first cell
	 */
	public List<List<String>> getChartRows() {
		return java.util.Collections.unmodifiableList(chartRows);
	}

	/**
	 * Returns the block's text.
	 *
	 * @return the text
	 */
	public String getText() {
		return text(r -> r.text);
	}

	/**
	 * Builds the block's text. Tables use one tab per column and one line per row.
	 *
	 * @param runText converts each text or field-code run; nested blocks use it too
	 */
	String text(final java.util.function.Function<TextRun, String> runText) {
		final StringBuilder sb = new StringBuilder();
		// Charts return early, so their runs and rows never reach the output even if filled.
		if (kind == Kind.CHART) {
			// A null or empty title adds nothing, and the header then starts the text without a
			// leading newline.
			if (chartTitle != null && !chartTitle.isEmpty()) sb.append(chartTitle);
			if (!chartHeader.isEmpty()) {
				if (sb.length() > 0) sb.append('\n');
				sb.append(String.join("\t", chartHeader));
			}
			// Each data row is preceded by a newline, so with no title and no header the text
			// starts with a newline; for example rows ["A","1"] and ["B","2"] alone give
			// "\nA\t1\nB\t2".
			for (List<String> row : chartRows) {
				sb.append('\n').append(String.join("\t", row));
			}
			return sb.toString();
		}
		if (kind == Kind.TABLE) {
			// An empty table gives an empty string; a row with no cells gives an empty line
			// between its neighbours.
			for (int r = 0; r < rows.size(); r++) {
				if (r > 0) sb.append('\n');
				final List<TextCell> cells = rows.get(r).cells;
				for (int c = 0; c < cells.size(); c++) {
					if (c > 0) sb.append('\t');
					// the cell's blocks, nested tables included, separated by spaces
					final List<TextBlock> blocks = cells.get(c).blocks;
					for (int b = 0; b < blocks.size(); b++) {
						if (b > 0) sb.append(' ');
						// Recursion passes the same converter down so nested tables and paragraphs
						// render runs alike; cells joined by tab and blocks by space mean a cell's
						// inner tabs and newlines are not escaped and can break the grid shape.
						sb.append(blocks.get(b).text(runText));
					}
				}
			}
		} else {
			for (TextRun r : runs) {
				// Only text and field-code runs contribute; images and other kinds add nothing, so
				// an image-only paragraph yields an empty string.
				if (r.kind == TextRun.Kind.TEXT || r.kind == TextRun.Kind.FIELD_CODE) sb.append(runText.apply(r));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// Calls getText, so printing a large table builds its full text every time.
		return address + ' ' + story + " '" + getText() + '\'';
	}

}
