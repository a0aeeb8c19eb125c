package org.docx4j.model.chart;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.CTTextBody;
import org.docx4j.dml.CTTextField;
import org.docx4j.dml.CTTextLineBreak;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.dml.chart.CTTitle;

/**
 * The chart's title: its text, the cell it refers to, and whether it is drawn over
 * the plot area.
 */
public final class ChartTitle {

	/** The authored characters - rich text's runs and fields' cached text. */
	private final String text;

	/** The title's cell, where it is a reference. */
	private final ChartData reference;

	/** {@code c:overlay} - the title drawn over the plot area. */
	private final boolean overlay;

	/** The text, or the fallback where there is none. */
	private final String shownText;

	/** The source title. */
	private final CTTitle source;

	private ChartTitle(String text, ChartData reference, boolean overlay, String shownText, CTTitle source) {
		this.text = text;
		this.reference = reference;
		this.overlay = overlay;
		this.shownText = shownText;
		this.source = source;
	}


	/**
	 * The title.
	 *
	 * @param t         the title
	 * @param fallback  what to show where the title has no text
	 * @return the title, or null where there is none
	 */
	static ChartTitle of(CTTitle t, String fallback) {
		if (t == null) return null;
		String text = null;
		ChartData ref = null;
		if (t.getTx() != null) {
			if (t.getTx().getRich() != null) {
				text = text(t.getTx().getRich());
			} else if (t.getTx().getStrRef() != null) {
				ref = ChartData.of(t.getTx().getStrRef());
				// A referenced title shows the first cached cell's text.
				text = ref.getText(0);
			}
		}
		boolean overlay = (t.getOverlay() != null && t.getOverlay().isVal());
		// The fallback fills only the shown text; getText stays null, so callers can tell the two
		// apart.
		return new ChartTitle(text, ref, overlay, (text != null ? text : fallback), t);
	}


	/**
	 * The text of a rich-text body - its runs', and its fields', concatenated.
	 *
	 * @param body the body
	 * @return its text
	 */
	static String text(CTTextBody body) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (CTTextParagraph p : body.getP()) {
			// Paragraphs are joined with a newline, with none before the first and none after the
			// last.
			if (!first) sb.append('\n');
			first = false;
			for (Object o : p.getEGTextRun()) {
				Object r = XmlUtils.unwrap(o);
				if (r instanceof CTRegularTextRun) {
					if (((CTRegularTextRun) r).getT() != null) sb.append(((CTRegularTextRun) r).getT());
				} else if (r instanceof CTTextField) {
					// A field's cached text
					if (((CTTextField) r).getT() != null) sb.append(((CTTextField) r).getT());
				} else if (r instanceof CTTextLineBreak) {
					// A line break inside a paragraph is a newline too, the same as a paragraph
					// end.
					sb.append('\n');
				}
			}
		}
		return sb.toString();
	}


	/**
	 * The source title.
	 *
	 * @return the title
	 */
	public CTTitle getSource() {
		return source;
	}


	/**
	 * The title's authored characters.
	 *
	 * @return the text, or null where there is none
	 */
	public String getText() {
		return text;
	}


	/**
	 * The title's cell - a live reference.
	 *
	 * @return the reference, or null where the title is authored text
	 */
	public ChartData getReference() {
		return reference;
	}


	/**
	 * Is the title drawn over the plot area?
	 *
	 * @return true if overlaid
	 */
	public boolean isOverlay() {
		return overlay;
	}


	/**
	 * What to show as the title - its text, or the fallback where it has none.
	 *
	 * @return the shown text
	 */
	public String getShownText() {
		return shownText;
	}

}
