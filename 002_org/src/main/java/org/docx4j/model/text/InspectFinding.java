/*
 * Holds one finding from an inspection: a kind string, a Location, an address, a visibility, an
 * excerpt capped at Inspect.EXCERPT code points alongside its full length, and a set of need
 * strings. The needs link the finding to extraction settings. isIn checks each need against
 * TextOptions, the output format and the capabilities present. getReveal turns needs that are not
 * met by default into option lines in REVEAL order. group first checks the kind against the ACTIVE
 * and INVENTORY sets, then uses isIn and visibility to choose a Group. Every field is final, and
 * withAddress is the only way to get a changed copy.
 */
package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InspectFinding {

	/** The finding kinds. */
	public static final String TEXT_NEAR_BACKGROUND = "text.near_background";
	/**
	 * Kinds are compared only by string equality, in the ACTIVE and INVENTORY sets and in group. A
	 * new kind that is in neither set is therefore grouped by its needs and visibility.
	 */
	public static final String TEXT_TINY = "text.tiny";
	public static final String TEXT_FORMATTING_JOIN = "text.formatting_join";
	public static final String CHARS_ZERO_WIDTH = "chars.zero_width";
	public static final String CHARS_TAG = "chars.tag";
	public static final String CHARS_BIDI = "chars.bidi";
	public static final String CHARS_PRIVATE_USE = "chars.private_use";
	public static final String FONT_GLYPH_BLANK = "font.glyph_blank";
	public static final String FONT_GLYPH_MISMATCH = "font.glyph_mismatch";
	public static final String PARAGRAPH_COLLAPSED = "paragraph.collapsed";
	public static final String SHAPE_ZERO_SIZE = "shape.zero_size";
	public static final String SHAPE_OFF_PAGE = "shape.off_page";
	public static final String SHAPE_HIDDEN = "shape.hidden";
	public static final String SMARTART_DATA = "smartart.data";
	public static final String TEXT_HIDDEN = "text.hidden";
	public static final String PARAGRAPH_HIDDEN = "paragraph.hidden";
	public static final String REVISION_DELETED = "revision.deleted";
	public static final String REVISION_MOVED_FROM = "revision.moved_from";
	public static final String MCE_BRANCH = "mce.branch";
	public static final String STORY_UNUSED = "story.unused";
	public static final String SDT_STORED_SURFACE = "sdt.stored_surface";
	public static final String FIELD_CODE = "field.code";
	public static final String FIELDS_AUTO_UPDATE = "fields.auto_update";
	public static final String FIELDS_PRINT_UPDATE = "fields.print_update";
	public static final String GLOSSARY = "glossary";
	public static final String ALT_TEXT_DESCRIPTION = "alt_text.description";
	public static final String ALT_TEXT_TITLE = "alt_text.title";
	public static final String ALT_TEXT_NAME = "alt_text.name";
	public static final String IMAGE_SVG_TEXT = "image.svg_text";
	public static final String IMAGE_METAFILE_TEXT = "image.metafile_text";
	public static final String EMBEDDED_SHEET_HIDDEN = "embedded.sheet_hidden";
	public static final String EMBEDDED_SHEET_VERY_HIDDEN = "embedded.sheet_very_hidden";
	public static final String EMBEDDED_SLIDE_HIDDEN = "embedded.slide_hidden";
	public static final String EMBEDDED_ROW_HIDDEN = "embedded.row_hidden";
	public static final String EMBEDDED_COLUMN_HIDDEN = "embedded.column_hidden";
	public static final String EMBEDDED_NOTES = "embedded.notes";
	public static final String COMMENT = "comment";
	public static final String HEADER_FOOTER = "header_footer";
	public static final String WATERMARK = "watermark";
	public static final String DOC_VARS = "doc_vars";
	public static final String CUSTOM_XML = "custom_xml";
	public static final String PROPERTIES = "properties";
	public static final String FIELD_EXTERNAL = "field.external";
	public static final String SETTINGS_UPDATE_FIELDS = "settings.update_fields";
	public static final String RELATIONSHIP_EXTERNAL = "relationship.external";
	public static final String PART_MACRO = "part.macro";
	public static final String PART_ACTIVEX = "part.activex";
	public static final String ALTCHUNK_SCRIPT = "altchunk.script";
	public static final String ALTCHUNK_EXTERNAL_REF = "altchunk.external_ref";
	public static final String HYPERLINK_WEB = "hyperlink.web";
	public static final String NOTE = "note";
	public static final String SDT_PLACEHOLDER = "sdt.placeholder";
	public static final String CHART_CACHED = "chart.cached";
	public static final String TEXT_WEB_HIDDEN = "text.web_hidden";
	public static final String ALTCHUNK = "altchunk";
	public static final String PARSED_HTML = "html";
	public static final String OBJECT_EMBEDDED = "object.embedded";
	public static final String FONT_EMBEDDED = "font.embedded";
	public static final String INK = "ink";
	public static final String PEOPLE = "people";
	public static final String REVISION_AUTHOR = "revision.author";
	public static final String RSIDS = "rsids";
	public static final String PART_UNKNOWN = "part.unknown";
	public static final String VALUE_OUT_OF_RANGE = "value.out_of_range";

	/** Findings that are always grouped ACTIVE. */
	static final java.util.Set<String> ACTIVE = java.util.Collections.unmodifiableSet(
			new java.util.HashSet<>(java.util.Arrays.asList(FIELD_EXTERNAL, SETTINGS_UPDATE_FIELDS,
					RELATIONSHIP_EXTERNAL, PART_MACRO, PART_ACTIVEX, ALTCHUNK_SCRIPT, ALTCHUNK_EXTERNAL_REF)));

	/** Findings that are always grouped INFO. */
	static final java.util.Set<String> INVENTORY = java.util.Collections
			.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(ALTCHUNK, OBJECT_EMBEDDED,
					FONT_EMBEDDED, INK, REVISION_AUTHOR, RSIDS, PEOPLE, PART_UNKNOWN, HYPERLINK_WEB,
					VALUE_OUT_OF_RANGE)));


	/** The needs a finding may carry, checked by isIn. */
	static final String NEVER = "never";
	/**
	 * Every need string must have a case in the switch in isIn, or isIn throws when it reaches it.
	 * A need with a row in REVEAL can also appear as an option line. NEVER and NOT_ORIGINAL have
	 * no row, so getReveal never lists them.
	 */
	static final String VIEW_ORIGINAL = "view:original";
	static final String VIEW_MARKUP = "view:markup";
	/** Any view other than original. */
	static final String NOT_ORIGINAL = "not:original";
	static final String HEADERS = "include:headers";
	static final String FOOTERS = "include:footers";
	static final String GLOSSARY_SCOPE = "include:glossary";
	static final String TEXT_BOXES = "text_boxes";
	static final String NOTES = "notes";
	static final String COMMENTS = "comments";
	static final String HIDDEN = "hidden";
	static final String FIELD_CODES = "field_codes";
	static final String TOC = "toc";
	static final String PLACEHOLDERS = "placeholders";
	static final String SURFACE = "bindings:surface";
	static final String CHARTS = "charts";
	static final String SMARTART = "smartart";
	static final String EMBEDDED = "embedded";
	static final String ALTCHUNKS = "altchunks";
	static final String ALT_TEXT = "alt_text";
	static final String METADATA = "metadata";
	static final String MARKUP_DETAIL = "markup_detail";
	/** Met when the HTML reader capability is present. */
	static final String HTML_READER = "html_reader";

	/**
	 * The option line that reveals each need, in reporting order.
	 */
	private static final String[][] REVEAL = {
		{ VIEW_ORIGINAL, "view: original" },
		{ VIEW_MARKUP, "view: markup" },
		{ HEADERS, "include: headers" },
		{ FOOTERS, "include: footers" },
		{ GLOSSARY_SCOPE, "include: glossary" },
		{ TEXT_BOXES, "text_boxes: true" },
		{ NOTES, "notes: true" },
		{ COMMENTS, "comments: true" },
		{ HIDDEN, "hidden: true" },
		{ FIELD_CODES, "field_codes: true" },
		{ TOC, "toc: true" },
		{ PLACEHOLDERS, "placeholders: true" },
		{ SURFACE, "bindings: surface" },
		{ CHARTS, "charts: true" },
		{ SMARTART, "smartart: true" },
		{ EMBEDDED, "embedded: true" },
		{ ALTCHUNKS, "altchunks: true" },
		{ ALT_TEXT, "alt_text: true" },
		{ METADATA, "metadata: true" },
		{ MARKUP_DETAIL, "markup_detail: author_date" },
		{ HTML_READER, "html reader: present" }
	};

	/** Needs met by default, left out of the reveal. */
	static final java.util.Set<String> DEFAULT_ON = new java.util.HashSet<>(java.util.Arrays.asList(
			NOTES, TEXT_BOXES, PLACEHOLDERS, ALTCHUNKS, CHARTS, SMARTART, NOT_ORIGINAL));

	/**
	 * Decides grouping before anything else: a kind in ACTIVE or INVENTORY gets its Group without
	 * isIn being consulted.
	 */
	private final String kind;
	private final InspectFinding.Location location;
	private final String address;
	private final Visible visible;
	private final String excerpt;
	/**
	 * Counts the whole excerpt in code points before the cap. group uses it to tell text that is
	 * present from no text at all, and isExcerptCut uses it to report truncation.
	 */
	private final int excerptLength;
	private final String summary;
	private final String subject;
	private final String parsed;
	/**
	 * Kept in insertion order. That order only decides which unmet need makes isIn return false
	 * first; getReveal takes its order from REVEAL instead.
	 */
	final java.util.Set<String> needs;

	/**
	 * The part and structural path of a finding.
	 */
	public static final class Location {

		/**
		 * Copied into an unmodifiable list, so later changes to the caller's list do not reach
		 * this location. toString joins the chain with ">".
		 */
		private final java.util.List<String> chain;
		private final String part;
		private final String path;
		private final Integer start;
		private final String endPath;
		private final Integer end;

		/**
		 * path and endPath are normalised from null to "", so equals and toString can treat them
		 * as strings. start and end may stay null and are compared with Objects.equals.
		 */
		Location(List<String> chain, String part, String path, Integer start, String endPath, Integer end) {
			this.chain = Collections.unmodifiableList(new ArrayList<String>(chain));
			this.part = part;
			this.path = path == null ? "" : path;
			this.start = start;
			this.endPath = endPath == null ? "" : endPath;
			this.end = end;
		}

		public List<String> getChain() {
			return chain;
		}

		public String getPart() {
			return part;
		}

		public String getPath() {
			return path;
		}

		public Integer getStart() {
			return start;
		}

		public String getEndPath() {
			return endPath;
		}

		public Integer getEnd() {
			return end;
		}

		@Override
		public String toString() {
			// Example: chain [a, b], part P and path Q give "a>b|P|Q". start, endPath and end are
			// left out here and appended by InspectFinding.toString.
			return String.join(">", chain) + "|" + part + "|" + path;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Location)) {
				return false;
			}
			Location l = (Location) o;
			// Compares the same six fields that hashCode hashes. This keeps equal locations
			// hashing alike, so they can serve as set or map keys.
			return chain.equals(l.chain) && part.equals(l.part) && path.equals(l.path)
					&& java.util.Objects.equals(start, l.start)
					&& endPath.equals(l.endPath) && java.util.Objects.equals(end, l.end);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(chain, part, path, start, endPath, end);
		}
	}

	InspectFinding(String kind, InspectFinding.Location location, String address, Visible visible,
			String excerpt, String summary, String subject, String parsed, java.util.Set<String> needs) {
		// A null excerpt becomes "" with length 0. Otherwise the length is counted in code points
		// over the full text before the private constructor caps it. Example: 250 code points give
		// excerptLength 250, while the stored excerpt keeps only the first Inspect.EXCERPT of
		// them.
		this(kind, location, address, visible, excerpt == null ? "" : excerpt,
				excerpt == null ? 0 : excerpt.codePointCount(0, excerpt.length()), summary, subject, parsed, needs);
	}

	private InspectFinding(String kind, InspectFinding.Location location, String address, Visible visible,
			String excerpt, int excerptLength, String summary, String subject, String parsed,
			java.util.Set<String> needs) {
		this.kind = kind;
		this.location = location;
		this.address = address;
		this.visible = visible;
		// The length is taken from the caller, not recounted from the capped excerpt. withAddress
		// passes the already capped excerpt together with the original length, so copies still
		// report isExcerptCut correctly.
		this.excerptLength = excerptLength;
		// Cap at 200 code points without splitting a surrogate pair.
		this.excerpt = excerpt.codePointCount(0, excerpt.length()) > Inspect.EXCERPT
				? excerpt.substring(0, excerpt.offsetByCodePoints(0, Inspect.EXCERPT)) : excerpt;
		// Only summary is normalised to ""; subject and parsed may stay null.
		this.summary = summary == null ? "" : summary;
		this.subject = subject;
		this.parsed = parsed;
		// The needs set is copied, so the caller must pass a non-null set, since the LinkedHashSet
		// constructor rejects null. Later changes to the caller's set do not affect this finding.
		this.needs = java.util.Collections.unmodifiableSet(
				new java.util.LinkedHashSet<>(needs));
	}

	/** A copy of this finding with another address. */
	InspectFinding withAddress(String address) {
		// Reapplying the cap here changes nothing, because the stored excerpt is already within
		// Inspect.EXCERPT code points.
		return new InspectFinding(kind, location, address, visible, excerpt, excerptLength, summary,
				subject, parsed, needs);
	}

	public String getKind() {
		return kind;
	}

	public InspectFinding.Location getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public Visible getVisible() {
		return visible;
	}

	/**
	 * How the finding can be revealed: unextractable when it needs "never", else the option lines of
	 * the needs not met by default.
	 */
	public Reveal getReveal() {
		// NEVER overrides every other need: no option line is built, even when other needs have
		// REVEAL rows.
		if (needs.contains(NEVER)) {
			return Reveal.UNEXTRACTABLE;
		}
		java.util.List<String> options = new java.util.ArrayList<>();
		// The loop walks REVEAL rather than needs, so the option lines always come out in the
		// table's order. Example: needs {hidden, notes, include:headers} drop notes as default-on
		// and yield ["include: headers", "hidden: true"].
		for (String[] r : REVEAL) {
			if (needs.contains(r[0]) && !DEFAULT_ON.contains(r[0])) {
				options.add(r[1]);
			}
		}
		return Reveal.options(options);
	}

	/** The verbatim text capped at 200 code points; getExcerptLength() counts the whole of it. */
	public String getExcerpt() {
		return excerpt;
	}

	/** The whole excerpt's length in code points. */
	public int getExcerptLength() {
		return excerptLength;
	}

	/** True when getExcerpt() was cut short of the whole text. */
	public boolean isExcerptCut() {
		// An excerpt of exactly Inspect.EXCERPT code points is stored whole and does not count as
		// cut.
		return excerptLength > Inspect.EXCERPT;
	}

	public String getSummary() {
		return summary;
	}

	public String getSubject() {
		return subject;
	}

	public String getParsed() {
		return parsed;
	}

	/**
	 * Whether every need of this finding is met by the given extraction; a need with no case here
	 * throws.
	 *
	 * @param options       the extraction options; null means the defaults
	 * @param format        the extraction's format
	 * @param capabilities  the capabilities present, such as HTML_READER
	 */
	public boolean isIn(TextOptions options, Inspection.Format format, java.util.Set<Inspection.Capability> capabilities) {
		// Null options are replaced by a new TextOptions, so every need is judged against the
		// default settings.
		TextOptions o = options == null ? new TextOptions() : options;
		TextView view = o.getView();
		// Returns false at the first need that is not met, so an unknown need after an unmet one
		// is never reached and does not throw. An empty needs set is always in.
		for (String need : needs) {
			boolean met;
			switch (need) {
				case NEVER:
					met = false;
					break;
				case VIEW_ORIGINAL:
					// Either the ORIGINAL or the MARKUP view meets this need, so a markup
					// extraction also counts.
					met = view == TextView.ORIGINAL || view == TextView.MARKUP;
					break;
				case VIEW_MARKUP:
					met = view == TextView.MARKUP;
					break;
				case NOT_ORIGINAL:
					met = view != TextView.ORIGINAL;
					break;
				case HEADERS:
					met = o.getInclude().contains(TextOptions.Include.HEADERS);
					break;
				case FOOTERS:
					met = o.getInclude().contains(TextOptions.Include.FOOTERS);
					break;
				case GLOSSARY_SCOPE:
					met = o.getInclude().contains(TextOptions.Include.GLOSSARY);
					break;
				case TEXT_BOXES:
					met = o.isTextBoxes();
					break;
				case NOTES:
					met = o.isNotes();
					break;
				case COMMENTS:
					// The markup view carries comments regardless of the option.
					met = o.isComments() || view == TextView.MARKUP;
					break;
				case HIDDEN:
					met = o.isHidden();
					break;
				case FIELD_CODES:
					met = o.isFieldCodes();
					break;
				case TOC:
					met = o.isToc();
					break;
				case PLACEHOLDERS:
					met = o.isPlaceholders();
					break;
				case SURFACE:
					met = o.getBindings() == TextOptions.Bindings.SURFACE;
					break;
				case CHARTS:
					met = o.isCharts();
					break;
				case SMARTART:
					met = o.isSmartart();
					break;
				case EMBEDDED:
					met = o.isEmbedded();
					break;
				case ALTCHUNKS:
					met = o.isAltchunks();
					break;
				case ALT_TEXT:
					// Formats other than plain carry alt text regardless of the option.
					met = format != Inspection.Format.PLAIN || o.isAltText();
					break;
				case METADATA:
					// Blocks always carry metadata.
					met = format == Inspection.Format.BLOCKS || o.isMetadata();
					break;
				case MARKUP_DETAIL:
					// Any markup detail level other than TYPE meets this need.
					met = o.getMarkupDetail() != TextOptions.MarkupDetail.TYPE;
					break;
				case HTML_READER:
					// Null capabilities are treated as no capabilities at all.
					met = capabilities != null
							&& capabilities.contains(Inspection.Capability.HTML_READER);
					break;
				default:
					// An inspector registered a reason nothing here knows how to answer.
					throw new IllegalStateException("Unknown need: " + need);
			}
			if (!met) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The group this finding falls in for the given extraction.
	 */
	public Group group(TextOptions options, Inspection.Format format,
			java.util.Set<Inspection.Capability> capabilities) {
		// The kind-set checks run before isIn is called. An ACTIVE or INVENTORY finding is
		// therefore grouped even when its needs include one that isIn would reject with an
		// exception.
		if (ACTIVE.contains(kind)) {
			return Group.ACTIVE;
		}
		if (INVENTORY.contains(kind)) {
			return Group.INFO;
		}
		// Computed once and shared by the remaining rules, which are checked in order, with the
		// first match deciding the Group.
		boolean in = isIn(options, format, capabilities);
		if (PROPERTIES.equals(kind)) {
			// Property findings are only ever INFO or OMITTED; their visibility is never
			// considered, so they never become UNSEEN.
			return in ? Group.INFO : Group.OMITTED;
		}
		// A formatting-join finding that is in a non-plain extraction is INFO. In plain format it
		// falls through to the visibility rules below.
		if (TEXT_FORMATTING_JOIN.equals(kind) && in && format != Inspection.Format.PLAIN) {
			return Group.INFO;
		}
		// A finding that the extraction includes but that a reader would not see normally (Visible
		// NO, DIFFERENTLY or INDETERMINATE) is UNSEEN.
		if (in && (visible == Visible.NO || visible == Visible.DIFFERENTLY
				|| visible == Visible.INDETERMINATE)) {
			return Group.UNSEEN;
		}
		// Only a finding with some text counts as OMITTED. Example: a finding that is not in, with
		// excerptLength 0, falls through to INFO.
		if (!in && excerptLength > 0) {
			return Group.OMITTED;
		}
		return Group.INFO;
	}

	@Override
	public String toString() {
		// Appends a half-open range only when start is set. Example: start 3, endPath "" and end 7
		// give "[3,7)"; endPath "q" gives "[3,q:7)".
		return kind + " at " + location + (location.getStart() == null ? "" : "["
				+ location.getStart() + "," + (location.getEndPath().isEmpty()
						? "" : location.getEndPath() + ":") + location.getEnd() + ")");
	}
}
