package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.dml.chart.CTLegend;
import org.docx4j.dml.chart.CTLegendEntry;

/**
 * The legend of a chart: its position, whether it overlays the plot area,
 * and the entries it does not show.
 */
public final class ChartLegend {

	private final String position;
	private final boolean overlay;
	private final List<Long> deletedEntries;
	private final CTLegend source;

	private ChartLegend(final String position, final boolean overlay, final List<Long> deletedEntries,
			final CTLegend source) {

		this.position = position;
		this.overlay = overlay;
		this.deletedEntries = deletedEntries;
		this.source = source;
	}

	/** The legend of {@code l}, or {@code null} where there is none. */
	static ChartLegend of(final CTLegend l) {

		if (l == null) {
			return null;
		}
		final List<Long> deleted = new ArrayList<>();
		// Only entries with both an index and a true delete flag are kept; entries lacking either
		// are treated as shown.
		for (final CTLegendEntry e : l.getLegendEntry()) {
			if (e.getIdx() != null && e.getDelete() != null && e.getDelete()
					.isVal()) {
				deleted.add(e.getIdx()
						.getVal());
			}
		}
		// Without a position the legend sits on the right.
		final String pos = l.getLegendPos() == null ? "r" : Vals.str(l.getLegendPos());
		// The list is wrapped unmodifiable so callers cannot alter the deleted indexes.
		return new ChartLegend(pos == null ? "r" : pos,
				l.getOverlay() != null && l.getOverlay()
						.isVal(),
				Collections.unmodifiableList(deleted), l);
	}

	/** The declared position ({@code r} by default, {@code l}, {@code t}, {@code b}, {@code tr}). */
	public String getPosition() {
		return position;
	}

	/** Whether it overlays the plot area rather than taking room beside it. */
	public boolean isOverlay() {
		return overlay;
	}

	/** The indexes of the legend entries marked deleted. */
	public List<Long> getDeletedEntries() {
		return deletedEntries;
	}

	/** The source {@link CTLegend} the legend was read from. */
	public CTLegend getSource() {
		return source;
	}
}
