/*
 * Holds an inspection's immutable result: copies of its findings, its skipped entries with a count
 * of the skipped entries left off the list, and its undecided entries. status depends only on
 * whether the skipped list is empty. counts tallies each finding by the group it reports under the
 * given options, format and capabilities, and flags the totals as lower bounds when the status is
 * partial. The reason constants label entries, and limitations returns the fixed LIMITATIONS list.
 */
package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The result of an inspection: its findings, the entries it skipped or left
 * undecided, and its limitations. {@link #status()} says whether anything was
 * skipped.
 */
public final class Inspection {

	//  reasons of skipped and undecided entries
	public static final String DEPTH = "depth";
	public static final String NOT_DECODED = "not_decoded";
	public static final String UNREADABLE = "unreadable";
	public static final String UNEXPECTED_ROOT = "part.unexpected_root";
	public static final String LIMIT_PAYLOAD_BYTES = "limit.payload_bytes";
	public static final String LIMIT_TOTAL_BYTES = "limit.total_bytes";
	public static final String LIMIT_ELEMENTS = "limit.elements";
	public static final String LIMIT_FINDINGS = "limit.findings";
	public static final String BACKGROUND_INDETERMINATE = "background.indeterminate";
	public static final String POSITION_INDETERMINATE = "position.indeterminate";
	public static final String POSITION_NO_SECTION = "position.no_section";

	/**
	 * How complete the inspection is: {@code PARTIAL} where entries were
	 * skipped.
	 */
	public enum Status { COMPLETE, PARTIAL }

	/** The output format the counts are taken for. */
	public enum Format { PLAIN, MARKDOWN, BLOCKS }

	/** An optional reader that may be on the classpath. */
	public enum Capability { HTML_READER }

	/**
	 * What the inspection cannot see, one entry per limitation.
	 */
	public static final List<String> LIMITATIONS = Collections.unmodifiableList(Arrays.asList(
			"layout.covered: an object covered by another object is not detected.",
			"layout.position: a position only a layout can settle is not judged (a shape placed relative to a " +
					"paragraph that is on the page or not depending on where the paragraph falls); it is an undecided " +
					"entry.",
			"layout.clipped: text clipped by a fixed-height row or frame is not detected.",
			"background.image: text whose background is an image, or a background docx4j cannot determine, is not " +
					"compared with its colour.",
			"font.careful_swap: an embedded face whose glyphs are swapped with care (each letter given another's " +
					"glyph, every glyph unique, of ordinary width and unnamed) is not detected; only recognising " +
					"each glyph would see it. font.embedded marks the text such a face draws.",
			"payload.opaque: the content of a payload not decoded by design (an ActiveX control's binary, an OLE " +
					"binary other than a plain-text package, a VBA project, a part of an unknown type) is not " +
					"inspected.",
			"chart.workbook: a chart's embedded workbook is not inspected.",
			"image.text: the text a picture draws is read only where it is characters an SVG's <text> elements " +
					"or a metafile's text records hold (image.svg_text, image.metafile_text). Not detected: a " +
					"raster image's pixels; an SVG's text drawn as outlines, or whether its text is painted where the " +
					"picture shows it (viewBox, paint, opacity, display, a <text> in <defs> no <use> draws); a " +
					"metafile's EMR_POLYTEXTOUT, EMR_SMALLTEXTOUT and EMF+ DrawString records, an ExtTextOut record " +
					"of glyph indices (ETO_GLYPH_INDEX), a META_TEXTOUT, META_EXTTEXTOUT or EMR_EXTTEXTOUTA " +
					"record drawn with a SYMBOL-charset font (an EMR_EXTTEXTOUTW record is read whatever its " +
					"font), and a metafile inside an OLE object's binary (payload.opaque).",
			"value.unmeasured: an integer attribute is checked against Word's storage width only where CR-066's " +
					"probe measured the attribute (word-integer-storage.tsv); an ST_TwipsMeasure attribute no round " +
					"measured (w:gridCol/@w:w, the drawing grid, w:object's extent, a frameset's splitbar) is reported " +
					"outside -32768..65535 only, with word_reads=changed; ids, counts, EMUs and w:fitText are not " +
					"checked.",
			"intent: no finding says whether its text is, or is not, an attack."));

	private final List<InspectFinding> findings;
	private final List<Entry> skipped;
	/**
	 * Only counted; status looks at the listed entries alone.
	 */
	private final int skippedBeyond;
	private final List<Entry> undecided;

	/**
	 * A skipped part or an undecided entry: why, and where.
	 */
	public static final class Entry {

		private final String reason;
		private final String location;

		Entry(String reason, String location) {
			this.reason = reason;
			this.location = location;
		}

		public String getReason() {
			return reason;
		}

		/** Where the entry was met. */
		public String getLocation() {
			return location;
		}

		@Override
		public String toString() {
			// A depth entry prints as "depth@" followed by its location.
			return reason + "@" + location;
		}

		@Override
		public boolean equals(Object o) {
			// Two entries are equal when both their reason and their location text are equal.
			return o instanceof Entry
					&& ((Entry) o).reason.equals(reason)
					&& ((Entry) o).location.equals(location);
		}

		@Override
		public int hashCode() {
			return Objects.hash(reason, location);
		}
	}

	/**
	 * The number of findings in each group for one set of options.
	 */
	public static final class Counts {

		private final int unseen;
		private final int omitted;
		private final int active;
		private final int info;
		private final boolean lowerBound;

		Counts(int unseen, int omitted, int active, int info, boolean lowerBound) {
			this.unseen = unseen;
			this.omitted = omitted;
			this.active = active;
			this.info = info;
			this.lowerBound = lowerBound;
		}

		public int getUnseen() {
			return unseen;
		}

		public int getOmitted() {
			return omitted;
		}

		public int getActive() {
			return active;
		}

		public int getInfo() {
			return info;
		}

		/**
		 * Whether the inspection is partial, so that every count is a lower
		 * bound.
		 */
		public boolean isLowerBound() {
			return lowerBound;
		}

		/**
		 * The count for a group; any group other than {@code UNSEEN},
		 * {@code OMITTED} and {@code ACTIVE} reads the info count.
		 */
		public int get(Group group) {
			// INFO and every group not listed here read the info count.
			switch (group) {
				case UNSEEN:
					return unseen;
				case OMITTED:
					return omitted;
				case ACTIVE:
					return active;
				default:
					return info;
			}
		}

		@Override
		public String toString() {
			// The lower_bound field is added only when it is true, for example "{unseen: 1,
			// omitted: 0, active: 2, info: 3}".
			return "{unseen: " + unseen + ", omitted: " + omitted + ", active: " + active
					+ ", info: " + info + (lowerBound ? ", lower_bound: true" : "") + "}";
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Counts)) {
				return false;
			}
			Counts c = (Counts) o;
			return c.unseen == unseen && c.omitted == omitted && c.active == active
					&& c.info == info && c.lowerBound == lowerBound;
		}

		@Override
		public int hashCode() {
			return Objects.hash(unseen, omitted, active, info, lowerBound);
		}
	}

	Inspection(List<InspectFinding> findings, List<Entry> skipped, int skippedBeyond,
			List<Entry> undecided) {
		// The lists are copied and then wrapped as unmodifiable, so later changes to the caller's
		// lists never show here.
		this.findings = Collections.unmodifiableList(new ArrayList<InspectFinding>(findings));
		this.skipped = Collections.unmodifiableList(new ArrayList<Entry>(skipped));
		this.skippedBeyond = skippedBeyond;
		this.undecided = Collections.unmodifiableList(new ArrayList<Entry>(undecided));
	}

	/**
	 * Every finding.
	 */
	public List<InspectFinding> findings() {
		return findings;
	}

	/**
	 * The number of findings in each group under the given options, format and
	 * capabilities; lower bounds where the inspection is partial.
	 */
	public Counts counts(TextOptions options, Format format, Set<Capability> capabilities) {
		// One slot per Group ordinal; groups other than these four are tallied but never reported.
		// Findings grouped ACTIVE, ACTIVE and INFO give active 2 and info 1.
		int[] n = new int[Group.values().length];
		for (InspectFinding f : findings) {
			n[f.group(options, format, capabilities).ordinal()]++;
		}
		return new Counts(n[Group.UNSEEN.ordinal()], n[Group.OMITTED.ordinal()],
				n[Group.ACTIVE.ordinal()], n[Group.INFO.ordinal()], status() == Status.PARTIAL);
	}

	/** {@link #counts(TextOptions, Format, Set)} against the classpath. */
	public Counts counts(TextOptions options, Format format) {
		return counts(options, format, capabilitiesOnClassPath());
	}

	/**
	 * The optional readers present on the runtime classpath.
	 */
	public static Set<Capability> capabilitiesOnClassPath() {
		// HTML_READER is included only when HtmlChunkImport reports its reader present.
		return HtmlChunkImport.readerPresent()
				? EnumSet.of(Capability.HTML_READER) : EnumSet.noneOf(Capability.class);
	}

	/**
	 * How complete the report is: {@link Status#PARTIAL} where entries were
	 * skipped.
	 */
	public Status status() {
		// A single skipped entry makes the status PARTIAL and turns every count into a lower
		// bound.
		return skipped.isEmpty() ? Status.COMPLETE : Status.PARTIAL;
	}

	/**
	 * The entries the inspection skipped.
	 */
	public List<Entry> skipped() {
		// Unmodifiable, like every list this class returns.
		return skipped;
	}

	/**
	 * The number of skipped entries not listed in {@link #skipped()}.
	 */
	public int skippedBeyond() {
		return skippedBeyond;
	}

	/**
	 * The entries the inspection could not decide.
	 */
	public List<Entry> undecided() {
		return undecided;
	}

	/**
	 * What the inspection cannot see: {@link #LIMITATIONS}.
	 */
	public List<String> limitations() {
		// The same shared constant for every inspection.
		return LIMITATIONS;
	}
}
