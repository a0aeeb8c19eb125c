package org.docx4j.model.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The validated {@code docx-text} options: named, value-validating, one accessor per option.
 * Options come from the setters or by name through {@link #of(Map)} and {@link #set}; unknown
 * names and bad values are {@code IllegalArgumentException}.
 *
 * <p>A {@link Profile#WORD_TEXT word-text} profile fills in its values for every option the
 * caller did not set explicitly; an option the caller set always wins over the profile.
 */
public final class TextOptions {

	/** The {@code include} alphabet. */
	public enum Include { HEADERS, FOOTERS, COMMENTS, GLOSSARY }
	/** The enumerated option values. */
	public enum Fields { CACHED, UPDATE }
	public enum DropCaps { JOIN, ASIS }
	public enum Bindings { BOUND, SURFACE }
	public enum Symbols { ASIS, UNICODE }
	public enum SmallCaps { ASIS, UPPER }
	public enum MathFormat { LATEX, UNICODEMATH }
	public enum Tables { AUTO, TSV, GRID }
	public enum MarkupDetail { TYPE, AUTHOR, AUTHOR_DATE }
	public enum Layout { NONE, INDENT }
	/** The {@code "profile"} value. */
	public enum Profile { WORD_TEXT }

	/** The closed option alphabet. */
	public static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(
			"view", "include", "text_boxes", "notes", "note_references", "comments", "hidden",
			"field_codes", "fields", "toc", "drop_caps", "placeholders", "bindings", "list_labels",
			"charts", "smartart", "embedded", "altchunks", "alt_text", "metadata", "symbols",
			"small_caps", "math", "tables", "markup_detail", "page_markers", "layout", "warnings",
			"profile"));

	// ---- the options and their defaults ---------------------------------------------------------
	private TextView view = TextView.ACCEPTED;
	private final EnumSet<Include> include = EnumSet.noneOf(Include.class);
	private boolean textBoxes = true;
	private boolean notes = true;
	private boolean noteReferences = true;
	private boolean comments = false;
	private boolean hidden = false;
	private boolean fieldCodes = false;
	private Fields fields = Fields.CACHED;
	private boolean toc = false;
	private DropCaps dropCaps = DropCaps.JOIN;
	private boolean placeholders = true;
	private Bindings bindings = Bindings.BOUND;
	private boolean listLabels = false;
	private boolean charts = true;
	private boolean smartart = true;
	private boolean embedded = false;
	private boolean altchunks = true;
	private boolean altText = false;
	private boolean metadata = false;
	private Symbols symbols = Symbols.ASIS;
	private SmallCaps smallCaps = SmallCaps.ASIS;
	private MathFormat math = MathFormat.LATEX;
	private Tables tables = Tables.AUTO;
	private MarkupDetail markupDetail = MarkupDetail.TYPE;
	private boolean pageMarkers = false;
	private Layout layout = Layout.NONE;
	private boolean warnings = true;
	private boolean inspect = INSPECT_DEFAULT;
	/**
	 * Null until profile(...) or a "profile" entry binds one.
	 */
	private Profile profile;

	/**
	 * Which options the caller set explicitly, by {@link #set} or the setters. A {@link Profile}
	 * applies its values only to options not in this set.
	 */
	private final Set<String> explicit = new HashSet<>();

	// ---- the host-injected hooks ---------------------------------------------------------------

	/** Illustration describer - alt text by default. */
	private ImageDescriber imageDescriber = AltTextDescriber.INSTANCE;
	/** Embedded-object filter - unset means none. */
	private EmbeddedFilter embeddedFilter;

	/**
	 * A fresh option set with the given view.
	 *
	 * @param view the view; {@code null} means accepted
	 */
	public static TextOptions of(TextView view) {
		// Because this goes through the view setter, view is explicit on the result.
		return new TextOptions().view(view);
	}

	/**
	 * Builds an option set from a map of option names to values. Unknown names and bad values
	 * raise {@code IllegalArgumentException}; a {@code "profile"} entry applies its values as
	 * {@link #profile(Profile)} does, and every other entry is an explicit setting.
	 *
	 * @param options the options map; {@code null} means none
	 * @return the option set
	 * @throws IllegalArgumentException an unknown option name or a bad value
	 */
	public static TextOptions of(Map<String, ?> options) {
		TextOptions o = new TextOptions();
		if (options == null) {
			return o;
		}
		for (Map.Entry<String, ?> e : options.entrySet()) {
			// Entry order does not change the result. Entries before "profile" are already
			// explicit, so the profile skips them. Entries after it simply overwrite the profile's
			// value and become explicit.
			o.set(e.getKey(), e.getValue());
		}
		return o;
	}

	/**
	 * Sets one option by name with a loose value. Names are those in {@link #NAMES} (plus
	 * {@code inspect}); booleans take a boolean or {@code true/false} in any case, enums their
	 * name in any case, {@code include} a collection or a comma/space separated list. Setting an
	 * option makes it explicit, so it wins over a profile.
	 *
	 * @return this
	 * @throws IllegalArgumentException an unknown name or a value outside the option's domain
	 */
	public TextOptions set(String name, Object value) {
		// A null name becomes "", which reaches apply's default branch and is rejected as unknown.
		String n = name == null ? "" : name.trim();
		if (n.equals("profile")) {
			// a null value clears the profile binding
			return profile(value == null ? null
					: value instanceof Profile ? (Profile) value : profileOf(string(n, value)));
		}
		apply(n, value);
		// The name is marked explicit only after apply succeeds. An unknown name or a bad value
		// throws first and leaves explicit unchanged.
		explicit.add(n);
		return this;
	}

	private static Profile profileOf(String s) {
		// This accepts any case and hyphens: "word-text", "Word_Text" and "WORD-TEXT" all map to
		// WORD_TEXT.
		String k = s.trim().toUpperCase(Locale.ROOT).replace('-', '_');
		for (Profile p : Profile.values()) {
			if (p.name().equals(k)) {
				return p;
			}
		}
		throw new IllegalArgumentException("profile: '" + s + "' is not one of [word-text] (WD REQ-1002)");
	}

	// one option applied to its field, without marking it explicit
	private void apply(String n, Object value) {
		switch (n) {
			// A TextView instance is taken as it is; any other value is parsed from its trimmed
			// string form.
			case "view" -> view = value instanceof TextView v ? v : TextView.of(string(n, value));
			case "include" -> include(n, value);
			case "text_boxes" -> textBoxes = bool(n, value);
			case "notes" -> notes = bool(n, value);
			case "note_references" -> noteReferences = bool(n, value);
			case "comments" -> comments = bool(n, value);
			case "hidden" -> hidden = bool(n, value);
			case "field_codes" -> fieldCodes = bool(n, value);
			case "fields" -> fields = choice(n, value, Fields.class);
			case "toc" -> toc = bool(n, value);
			case "drop_caps" -> dropCaps = choice(n, value, DropCaps.class);
			case "placeholders" -> placeholders = bool(n, value);
			case "bindings" -> bindings = choice(n, value, Bindings.class);
			case "list_labels" -> listLabels = bool(n, value);
			case "charts" -> charts = bool(n, value);
			case "smartart" -> smartart = bool(n, value);
			case "embedded" -> embedded = bool(n, value);
			case "altchunks" -> altchunks = bool(n, value);
			case "alt_text" -> altText = bool(n, value);
			case "metadata" -> metadata = bool(n, value);
			case "symbols" -> symbols = choice(n, value, Symbols.class);
			case "small_caps" -> smallCaps = choice(n, value, SmallCaps.class);
			case "math" -> math = choice(n, value, MathFormat.class);
			case "tables" -> tables = choice(n, value, Tables.class);
			case "markup_detail" -> markupDetail = choice(n, value, MarkupDetail.class);
			case "page_markers" -> pageMarkers = bool(n, value);
			case "layout" -> layout = choice(n, value, Layout.class);
			case "warnings" -> warnings = bool(n, value);
			case "inspect" -> inspect = bool(n, value);
			default -> throw new IllegalArgumentException("Unknown text option '" + n
					+ "'; the options are " + NAMES + " (WD REQ-1001), and docx4j's inspect");
		}
	}

	// the word-text profile's values, applied to every option the caller has not set
	private static final Object[][] WORD_TEXT_VALUES = {
			{"view", "accepted"}, {"include", "headers,footers,comments"},
			{"text_boxes", Boolean.FALSE}, {"notes", Boolean.TRUE}, {"note_references", Boolean.TRUE},
			{"comments", Boolean.TRUE}, {"hidden", Boolean.TRUE}, {"field_codes", Boolean.FALSE},
			{"fields", "cached"}, {"toc", Boolean.TRUE}, {"drop_caps", "asis"},
			{"placeholders", Boolean.TRUE}, {"bindings", "bound"}, {"list_labels", Boolean.FALSE},
			{"charts", Boolean.FALSE}, {"smartart", Boolean.FALSE}, {"embedded", Boolean.FALSE},
			{"altchunks", Boolean.TRUE}, {"alt_text", Boolean.FALSE}, {"metadata", Boolean.FALSE},
			{"symbols", "asis"}, {"small_caps", "upper"}, {"math", "latex"}, {"tables", "tsv"},
			{"page_markers", Boolean.FALSE}, {"layout", "none"}
	};

	/**
	 * Binds a profile and applies its values to every option the caller did not set explicitly;
	 * explicit settings always win. {@code null} only clears the binding.
	 */
	public TextOptions profile(Profile p) {
		// The binding is recorded before values are applied. Clearing it leaves the earlier
		// applied values in place.
		profile = p;
		if (p == null) {
			return this; // the fields keep whatever was set or applied
		}
		for (Object[] nv : WORD_TEXT_VALUES) {
			// Only options the caller never set take the profile's value. For example,
			// textBoxes(true) followed by profile(WORD_TEXT) keeps text_boxes true, while
			// comments, hidden, toc and the rest take the profile's values. markup_detail and
			// warnings are not in WORD_TEXT_VALUES, so a profile never changes them.
			if (!explicit.contains((String) nv[0])) {
				apply((String) nv[0], nv[1]);
			}
		}
		return this;
	}

	/** The bound profile; {@code null} when none. */
	public Profile getProfile() {
		return profile;
	}

	private static String string(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(name + ": no value (WD REQ-1001)");
		}
		// A null value throws here, so no option can be set to null by name.
		return value.toString().trim();
	}

	private static boolean bool(String name, Object value) {
		// a Boolean, or true/false in any case
		if (value instanceof Boolean b) {
			return b;
		}
		// Only "true" and "false", in any case and after trimming, are accepted; "yes" or "1"
		// throw.
		String s = string(name, value).toLowerCase(Locale.ROOT);
		if (s.equals("true")) {
			return true;
		}
		if (s.equals("false")) {
			return false;
		}
		throw new IllegalArgumentException(name + ": '" + value + "' is not true or false (WD REQ-1001)");
	}

	private static <E extends Enum<E>> E choice(String name, Object value, Class<E> type) {
		if (type.isInstance(value)) {
			return type.cast(value);
		}
		// Matching is by upper-cased name, so "author_date" matches AUTHOR_DATE but "author-date"
		// matches nothing.
		String s = string(name, value).toUpperCase(Locale.ROOT);
		for (E e : type.getEnumConstants()) {
			if (e.name().equals(s)) {
				return e;
			}
		}
		List<String> names = new ArrayList<>();
		for (E e : type.getEnumConstants()) {
			names.add(e.name().toLowerCase(Locale.ROOT));
		}
		throw new IllegalArgumentException(name + ": '" + value + "' is not one of " + names + " (WD REQ-1001)");
	}

	/**
	 * {@code include}: replaces the set with the given items, a collection or a comma/space
	 * separated list. Each item is validated, so a bad value raises
	 * {@code IllegalArgumentException}.
	 */
	private void include(String name, Object value) {
		// Setting by name replaces the whole set, unlike include(Include...), which adds to it.
		include.clear();
		List<Object> items = new ArrayList<>();
		// A collection's items may be Include constants or strings; each one goes through choice.
		if (value instanceof Collection<?> c) {
			items.addAll(c);
		} else if (value != null) {
			// "headers, footers comments" splits into three items. A leading separator yields an
			// empty first token, which is skipped below.
			for (String s : value.toString().split("[,\\s]+")) {
				if (!s.isEmpty()) {
					items.add(s);
				}
			}
		}
		for (Object item : items) {
			include.add(choice(name, item, Include.class));
		}
	}

	// ---- fluent setters -------------------------------------------------------------------------
	// A programmatic setter is an explicit setting, so it enters the same explicit set the
	// set/options paths do: a later profile() fills only what was left unset.

	public TextOptions view(TextView v) {
		// A null view falls back to ACCEPTED but still counts as an explicit setting, so a later
		// profile leaves it alone.
		view = v == null ? TextView.ACCEPTED : v;
		explicit.add("view");
		return this;
	}

	/** Adds stories to {@code include}. */
	public TextOptions include(Include... stories) {
		for (Include s : stories) {
			include.add(s);
		}
		explicit.add("include");
		return this;
	}

	public TextOptions textBoxes(boolean b) {
		this.textBoxes = b;
		explicit.add("text_boxes");
		return this;
	}

	public TextOptions notes(boolean b) {
		this.notes = b;
		explicit.add("notes");
		return this;
	}

	public TextOptions noteReferences(boolean b) {
		this.noteReferences = b;
		explicit.add("note_references");
		return this;
	}

	public TextOptions comments(boolean b) {
		this.comments = b;
		explicit.add("comments");
		return this;
	}

	public TextOptions hidden(boolean b) {
		this.hidden = b;
		explicit.add("hidden");
		return this;
	}

	public TextOptions fieldCodes(boolean b) {
		this.fieldCodes = b;
		explicit.add("field_codes");
		return this;
	}

	public TextOptions fields(Fields f) {
		this.fields = f;
		explicit.add("fields");
		return this;
	}

	public TextOptions toc(boolean b) {
		this.toc = b;
		explicit.add("toc");
		return this;
	}

	public TextOptions dropCaps(DropCaps d) {
		this.dropCaps = d;
		explicit.add("drop_caps");
		return this;
	}

	public TextOptions placeholders(boolean b) {
		this.placeholders = b;
		explicit.add("placeholders");
		return this;
	}

	public TextOptions bindings(Bindings b) {
		this.bindings = b;
		explicit.add("bindings");
		return this;
	}

	public TextOptions listLabels(boolean b) {
		this.listLabels = b;
		explicit.add("list_labels");
		return this;
	}

	public TextOptions charts(boolean b) {
		this.charts = b;
		explicit.add("charts");
		return this;
	}

	public TextOptions smartart(boolean b) {
		this.smartart = b;
		explicit.add("smartart");
		return this;
	}

	public TextOptions embedded(boolean b) {
		this.embedded = b;
		explicit.add("embedded");
		return this;
	}

	public TextOptions altchunks(boolean b) {
		this.altchunks = b;
		explicit.add("altchunks");
		return this;
	}

	public TextOptions altText(boolean b) {
		this.altText = b;
		explicit.add("alt_text");
		return this;
	}

	public TextOptions metadata(boolean b) {
		this.metadata = b;
		explicit.add("metadata");
		return this;
	}

	public TextOptions symbols(Symbols s) {
		this.symbols = s;
		explicit.add("symbols");
		return this;
	}

	public TextOptions smallCaps(SmallCaps s) {
		this.smallCaps = s;
		explicit.add("small_caps");
		return this;
	}

	public TextOptions math(MathFormat m) {
		this.math = m;
		explicit.add("math");
		return this;
	}

	public TextOptions tables(Tables t) {
		this.tables = t;
		explicit.add("tables");
		return this;
	}

	public TextOptions markupDetail(MarkupDetail d) {
		this.markupDetail = d;
		explicit.add("markup_detail");
		return this;
	}

	public TextOptions pageMarkers(boolean b) {
		this.pageMarkers = b;
		explicit.add("page_markers");
		return this;
	}

	public TextOptions layout(Layout l) {
		this.layout = l;
		explicit.add("layout");
		return this;
	}

	public TextOptions warnings(boolean b) {
		this.warnings = b;
		explicit.add("warnings");
		return this;
	}

	public TextOptions inspect(boolean b) {
		// inspect is deliberately not marked explicit; no profile touches it either way.
		this.inspect = b;
		// not an explicit setting: inspect is not one of the NAMES options
		return this;
	}

	/** The host image describer; {@code null} restores the alt-text default. */
	public TextOptions imageDescriber(ImageDescriber d) {
		this.imageDescriber = d == null ? AltTextDescriber.INSTANCE : d;
		return this;
	}

	/** The host embedded-object filter; {@code null} means none. */
	public TextOptions embeddedFilter(EmbeddedFilter f) {
		this.embeddedFilter = f;
		return this;
	}

	// ---- accessors ------------------------------------------------------------------------------

	public TextView getView() {
		return view;
	}

	public Set<Include> getInclude() {
		// the comments flag also reports COMMENTS as included
		EnumSet<Include> set = EnumSet.copyOf(include);
		// The comments flag and include COMMENTS are merged for readers. With comments=true and
		// include empty, this returns {COMMENTS}.
		if (comments) {
			set.add(Include.COMMENTS);
		}
		return Collections.unmodifiableSet(set);
	}

	public boolean isTextBoxes() {
		return textBoxes;
	}

	public boolean isNotes() {
		return notes;
	}

	public boolean isNoteReferences() {
		return noteReferences;
	}

	public boolean isComments() {
		// This is true if either the flag or include COMMENTS is set, matching getInclude.
		return comments || include.contains(Include.COMMENTS);
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isFieldCodes() {
		return fieldCodes;
	}

	public Fields getFields() {
		return fields;
	}

	public boolean isToc() {
		return toc;
	}

	public DropCaps getDropCaps() {
		return dropCaps;
	}

	public boolean isPlaceholders() {
		return placeholders;
	}

	public Bindings getBindings() {
		return bindings;
	}

	public boolean isListLabels() {
		return listLabels;
	}

	public boolean isCharts() {
		return charts;
	}

	public boolean isSmartart() {
		return smartart;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public boolean isAltchunks() {
		return altchunks;
	}

	public boolean isAltText() {
		return altText;
	}

	public boolean isMetadata() {
		return metadata;
	}

	public Symbols getSymbols() {
		return symbols;
	}

	public SmallCaps getSmallCaps() {
		return smallCaps;
	}

	public MathFormat getMath() {
		return math;
	}

	public Tables getTables() {
		return tables;
	}

	public MarkupDetail getMarkupDetail() {
		return markupDetail;
	}

	public boolean isPageMarkers() {
		return pageMarkers;
	}

	public Layout getLayout() {
		return layout;
	}

	public boolean isWarnings() {
		return warnings;
	}

	public boolean isInspect() {
		return inspect;
	}

	public ImageDescriber getImageDescriber() {
		return imageDescriber;
	}

	public EmbeddedFilter getEmbeddedFilter() {
		return embeddedFilter;
	}

	/** A copy of the option values, so they can be normalised without mutating the caller's instance. */
	TextOptions copy() {
		// The explicit set and the profile are not carried over. The copy reports no profile, and
		// applying a profile to it overwrites every option in WORD_TEXT_VALUES.
		TextOptions o = new TextOptions();
		o.view = view;
		o.include.addAll(include);
		o.textBoxes = textBoxes;
		o.notes = notes;
		o.noteReferences = noteReferences;
		o.comments = comments;
		o.hidden = hidden;
		o.fieldCodes = fieldCodes;
		o.fields = fields;
		o.toc = toc;
		o.dropCaps = dropCaps;
		o.placeholders = placeholders;
		o.bindings = bindings;
		o.listLabels = listLabels;
		o.charts = charts;
		o.smartart = smartart;
		o.embedded = embedded;
		o.altchunks = altchunks;
		o.altText = altText;
		o.metadata = metadata;
		o.symbols = symbols;
		o.smallCaps = smallCaps;
		o.math = math;
		o.tables = tables;
		o.markupDetail = markupDetail;
		o.pageMarkers = pageMarkers;
		o.layout = layout;
		o.warnings = warnings;
		o.inspect = inspect;
		o.imageDescriber = imageDescriber;
		o.embeddedFilter = embeddedFilter;
		// explicit and profile are not copied
		return o;
	}

	/**
	 * The options as a map keyed by option name, in {@link #NAMES} order. Enum values are lower
	 * case; default values are emitted too; {@code profile} is kebab case, or null when none.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("view", view.wdName());
		List<String> inc = new ArrayList<>();
		// This reads the raw include set, not getInclude, so the comments flag does not add
		// "comments" to this list.
		for (Include i : include) {
			inc.add(i.name().toLowerCase(Locale.ROOT));
		}
		m.put("include", inc);
		m.put("text_boxes", textBoxes);
		m.put("notes", notes);
		m.put("note_references", noteReferences);
		m.put("comments", comments);
		m.put("hidden", hidden);
		m.put("field_codes", fieldCodes);
		m.put("fields", fields.name().toLowerCase(Locale.ROOT));
		m.put("toc", toc);
		m.put("drop_caps", dropCaps.name().toLowerCase(Locale.ROOT));
		m.put("placeholders", placeholders);
		m.put("bindings", bindings.name().toLowerCase(Locale.ROOT));
		m.put("list_labels", listLabels);
		m.put("charts", charts);
		m.put("smartart", smartart);
		m.put("embedded", embedded);
		m.put("altchunks", altchunks);
		m.put("alt_text", altText);
		m.put("metadata", metadata);
		m.put("symbols", symbols.name().toLowerCase(Locale.ROOT));
		m.put("small_caps", smallCaps.name().toLowerCase(Locale.ROOT));
		m.put("math", math.name().toLowerCase(Locale.ROOT));
		m.put("tables", tables.name().toLowerCase(Locale.ROOT));
		m.put("markup_detail", markupDetail.name().toLowerCase(Locale.ROOT));
		m.put("page_markers", pageMarkers);
		m.put("layout", layout.name().toLowerCase(Locale.ROOT));
		m.put("warnings", warnings);
		// WORD_TEXT becomes "word-text", the spelling profileOf accepts back.
		m.put("profile", profile == null ? null : profile.name().toLowerCase(Locale.ROOT).replace('_', '-'));
		return m;
	}

	@Override
	public String toString() {
		String s = toMap().toString();
		// inspect is shown only when it is on
		return !inspect ? s
				: s.substring(0, s.length() - 1) + ", inspect=" + inspect + "}";
	}

	/**
	 * Rejects option values that have no implementation - {@code math: unicodemath} and
	 * {@code symbols: unicode} - with {@link UnsupportedOperationException}.
	 */
	void checkImplemented() {
		List<String> never = new ArrayList<>();
		// This runs on the final values, so a profile or an explicit setting can equally trigger
		// it.
		if (math == MathFormat.UNICODEMATH) {
			never.add("math: unicodemath");
		}
		if (symbols == Symbols.UNICODE) {
			never.add("symbols: unicode");
		}
		if (never.isEmpty()) {
			return;
		}
		throw new UnsupportedOperationException("Not implemented (WD REQ-1001): "
				+ String.join(", ", never) + " (CR-046 section 2.6: no converter)");
	}

	/** The default of {@code inspect}: off. */
	static final boolean INSPECT_DEFAULT = false;
}
