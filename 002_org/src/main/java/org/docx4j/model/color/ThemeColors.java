package org.docx4j.model.color;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.docx4j.Docx4jProperties;
import org.docx4j.XmlUtils;
import org.docx4j.dml.BaseStyles;
import org.docx4j.dml.CTBaseStylesOverride;
import org.docx4j.dml.CTColor;
import org.docx4j.dml.CTColorMapping;
import org.docx4j.dml.CTColorMappingOverride;
import org.docx4j.dml.CTColorScheme;
import org.docx4j.dml.CTStyleMatrix;
import org.docx4j.dml.Theme;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.ThemeOverridePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.HandoutMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.NotesSlidePart;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTColorSchemeMapping;
import org.docx4j.wml.STColorSchemeIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The colour scheme and colour map in force where something sits.
 *
 * <p>WordprocessingML's theme colour names (<tt>dark1</tt>, <tt>text1</tt>, ...) and DrawingML's scheme colours
 * (<tt>dk1</tt>, <tt>tx1</tt>, ...) are two sets of names onto one palette; both are resolved here through the
 * colour map in force.</p>
 */
public final class ThemeColors {

	private static final Logger log = LoggerFactory.getLogger(ThemeColors.class);

	/** The slots of a colour scheme, in the order they are written: <br> <tt>dk1 lt1 dk2 lt2 accent1..6 hlink folHlink</tt>.*/
	static final String[] SLOTS = {
		"dk1", "lt1", "dk2", "lt2",
		"accent1", "accent2", "accent3", "accent4", "accent5", "accent6",
		"hlink", "folHlink" };

	/**
	 * The names a colour map maps onto the scheme's slots.
	 */
	private static final String[] MAPPED = {
		"bg1", "tx1", "bg2", "tx2",
		"accent1", "accent2", "accent3", "accent4", "accent5", "accent6",
		"hlink", "folHlink" };

	/**
	 * Holds only the slots the scheme actually defines, so a lookup of a missing slot answers
	 * null.
	 */
	private final Map<String, ResolvedColor> slots;
	/**
	 * Maps a mapped name such as bg1 onto a slot name such as lt1; names absent from it are looked
	 * up as slots directly.
	 */
	private final Map<String, String>        map;
	private final CTStyleMatrix                       formatScheme;
	private final ResolvedColor                       placeholder;

	private ThemeColors(Map<String, ResolvedColor> slots, Map<String, String> map, CTStyleMatrix formatScheme, ResolvedColor placeholder) {
		this.slots = slots;
		this.map = map;
		this.formatScheme = formatScheme;
		this.placeholder = placeholder;
	}

	/** The map used when there is nothing to override it.*/
	static Map<String, String> defaultMap() {
		Map<String, String> m = new HashMap<>();
		m.put("bg1", "lt1");
		m.put("tx1", "dk1");
		m.put("bg2", "lt2");
		m.put("tx2", "dk2");
		// the accents and hyperlinks map to themselves
		for (int i = 4; i < MAPPED.length; i++) m.put(MAPPED[i], MAPPED[i]);
		return Collections.unmodifiableMap(m);
	}

	/** The colours of the given theme; where there is none, those of the default theme.*/
	public static ThemeColors of(Theme theme) {
		// A default theme that can't be read leaves theme null, which gives an empty palette
		// rather than an exception.
		if (theme == null) theme = defaultTheme();
		BaseStyles elements = theme == null ? null : theme.getThemeElements();
		return new ThemeColors(
				scheme(elements == null ? null : elements.getClrScheme()),
				defaultMap(),
				elements == null ? null : elements.getFmtScheme(),
				null);
	}

	private static Map<String, ResolvedColor> scheme(CTColorScheme cs) {
		Map<String, ResolvedColor> m = new HashMap<>();
		if (cs != null) {
			CTColor[] c = { cs.getDk1(), cs.getLt1(), cs.getDk2(), cs.getLt2(),
					cs.getAccent1(), cs.getAccent2(), cs.getAccent3(), cs.getAccent4(),
					cs.getAccent5(), cs.getAccent6(), cs.getHlink(), cs.getFolHlink() };
			for (int i = 0; i < SLOTS.length; i++) {
				// Scheme colours are resolved with no palette, since a scheme's own colours can't
				// refer to scheme slots.
				ResolvedColor r = c[i] == null ? null : DrawingMLColors.resolve(c[i], null);
				// A slot whose colour doesn't resolve is left out rather than stored as null.
				if (r != null) m.put(SLOTS[i], r);
			}
		}
		return Collections.unmodifiableMap(m);
	}

	private static Theme defaultTheme;
	private static String defaultThemeResource;

	/**
	 * The fallback theme for a document whose theme is absent,
	 * read from the resource named by {@link DefaultTheme#get()}.
	 */
	static synchronized Theme defaultTheme() {

		String resource = DefaultTheme.get().resource();
		// The cached theme is reread when the configured resource name changes, so a property
		// change takes effect on the next call.
		if (defaultTheme == null || !resource.equals(defaultThemeResource)) {
			try (InputStream is = ThemeColors.class.getClassLoader().getResourceAsStream(resource) ) {
				defaultTheme = (Theme)XmlUtils.unwrap(XmlUtils.unmarshal(is, Context.jcThemePart));
				defaultThemeResource = resource;
			} catch (Exception e) {
				// On failure the previous cached theme is kept but null is returned for this call.
				log.error("Couldn't read the default theme " + resource + ": " + e.getMessage(), e);
				return null;
			}
		}
		return defaultTheme;
	}

	private static Theme theme(ThemePart part) {
		if (part == null) return null;
		try {
			return part.getContents();
		} catch (Exception e) {
			log.warn("Couldn't read " + part.getPartName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The theme of a WordprocessingML package, with the colour map its settings carry.
	 */
	public static ThemeColors of(WordprocessingMLPackage pkg) {

		ThemeColors tc = of(theme(pkg.getMainDocumentPart().getThemePart()));

		// settings that can't be read are treated as carrying no colour map
		DocumentSettingsPart dsp = pkg.getMainDocumentPart().getDocumentSettingsPart();
		CTColorSchemeMapping m = null;
		try {
			// Any failure reading the settings leaves m null, so the theme's default map stands.
			m = dsp == null ? null : dsp.getContents().getClrSchemeMapping();
		} catch (Exception e) {
			log.warn("Couldn't read the settings part: " + e.getMessage());
		}
		return m == null ? tc : tc.withWordMapping(m);
	}

	/**
	 * The theme of a SpreadsheetML package.
	 */
	public static ThemeColors of(SpreadsheetMLPackage pkg) {
		return of(theme(pkg.getWorkbookPart().getThemePart()));
	}

	/** The colours in force for a part: a slide, layout or notes slide takes its parent's colours with its own override applied; a master takes its theme and colour map.*/
	public static ThemeColors of(Part part) {

		try {
			if (part instanceof SlidePart) {
				SlidePart slide = (SlidePart)part;
				SlideLayoutPart layout = slide.getSlideLayoutPart();
				// A slide without a layout falls back to the default theme and map before applying
				// its own override.
				ThemeColors tc = layout == null ? of((Theme)null) : of(layout);
				return tc.withOverride(slide.getContents().getClrMapOvr());
			}
			if (part instanceof SlideLayoutPart) {
				SlideLayoutPart layout = (SlideLayoutPart)part;
				SlideMasterPart master = layout.getSlideMasterPart();
				ThemeColors tc = master == null ? of((Theme)null) : of(master);
				return tc.withOverride(layout.getContents().getClrMapOvr());
			}
			if (part instanceof SlideMasterPart) {
				return of(themeOf(part)).withMapping(((SlideMasterPart)part).getContents().getClrMap());
			}
			if (part instanceof NotesSlidePart) {
				NotesSlidePart notes = (NotesSlidePart)part;
				NotesMasterPart master = notes.getNotesMasterPart();
				ThemeColors tc = master == null ? of((Theme)null) : of(master);
				return tc.withOverride(notes.getContents().getClrMapOvr());
			}
			if (part instanceof NotesMasterPart) {
				return of(themeOf(part)).withMapping(((NotesMasterPart)part).getContents().getClrMap());
			}
			if (part instanceof HandoutMasterPart) {
				return of(themeOf(part)).withMapping(((HandoutMasterPart)part).getContents().getClrMap());
			}
		} catch (Exception e) {
			// Any failure while walking the slide, layout or master chain gives the default theme
			// with the default map.
			log.warn("Couldn't read the colour map of " + part.getPartName() + ": " + e.getMessage());
			return of((Theme)null);
		}

		// otherwise the package's theme applies
		OpcPackage pkg = part.getPackage();
		if (pkg instanceof WordprocessingMLPackage)  return of((WordprocessingMLPackage)pkg);
		if (pkg instanceof SpreadsheetMLPackage)     return of((SpreadsheetMLPackage)pkg);
		return of((Theme)null);
	}

	private static Theme themeOf(Part part) {
		RelationshipsPart rp = part.getRelationshipsPart();
		Relationship rel = rp == null ? null
				: rp.getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme");
		// Only a related part that is a ThemePart counts; anything else under that relationship
		// yields no theme.
		Part p = rel == null ? null : rp.getPart(rel);
		return p instanceof ThemePart ? theme((ThemePart)p) : null;
	}

	/**
	 * This palette seen through the given map, over what it already was.
	 */
	public ThemeColors withMapping(CTColorMapping m) {
		if (m == null) return this;

		// Copies the current map so names the given mapping leaves unset keep their earlier
		// targets; this instance is never changed.
		Map<String, String> mm = new HashMap<>(map);
		put(mm, "bg1",      m.getBg1() == null ? null : m.getBg1().value());
		put(mm, "tx1",      m.getTx1() == null ? null : m.getTx1().value());
		put(mm, "bg2",      m.getBg2() == null ? null : m.getBg2().value());
		put(mm, "tx2",      m.getTx2() == null ? null : m.getTx2().value());
		put(mm, "accent1",  m.getAccent1() == null ? null : m.getAccent1().value());
		put(mm, "accent2",  m.getAccent2() == null ? null : m.getAccent2().value());
		put(mm, "accent3",  m.getAccent3() == null ? null : m.getAccent3().value());
		put(mm, "accent4",  m.getAccent4() == null ? null : m.getAccent4().value());
		put(mm, "accent5",  m.getAccent5() == null ? null : m.getAccent5().value());
		put(mm, "accent6",  m.getAccent6() == null ? null : m.getAccent6().value());
		put(mm, "hlink",    m.getHlink() == null ? null : m.getHlink().value());
		put(mm, "folHlink", m.getFolHlink() == null ? null : m.getFolHlink().value());
		return new ThemeColors(slots, Collections.unmodifiableMap(mm), formatScheme, placeholder);
	}

	/** The override a slide or layout may declare: when it has no mapping, the map in hand stands.*/
	public ThemeColors withOverride(CTColorMappingOverride o) {
		// An override without a mapping element means the master's map applies unchanged.
		return o == null || o.getOverrideClrMapping() == null ? this : withMapping(o.getOverrideClrMapping());
	}

	/**
	 * This palette seen through Word's colour scheme mapping, which names the slots
	 * <tt>dark1</tt>, <tt>light1</tt> and so on.
	 */
	public ThemeColors withWordMapping(CTColorSchemeMapping m) {
		if (m == null) return this;

		Map<String, String> mm = new HashMap<>(map);
		put(mm, "bg1",      wordSlot(m.getBg1()));
		put(mm, "tx1",      wordSlot(m.getT1()));
		put(mm, "bg2",      wordSlot(m.getBg2()));
		put(mm, "tx2",      wordSlot(m.getT2()));
		put(mm, "accent1",  wordSlot(m.getAccent1()));
		put(mm, "accent2",  wordSlot(m.getAccent2()));
		put(mm, "accent3",  wordSlot(m.getAccent3()));
		put(mm, "accent4",  wordSlot(m.getAccent4()));
		put(mm, "accent5",  wordSlot(m.getAccent5()));
		put(mm, "accent6",  wordSlot(m.getAccent6()));
		put(mm, "hlink",    wordSlot(m.getHyperlink()));
		put(mm, "folHlink", wordSlot(m.getFollowedHyperlink()));
		return new ThemeColors(slots, Collections.unmodifiableMap(mm), formatScheme, placeholder);
	}

	private static String wordSlot(STColorSchemeIndex i) {
		// An index name not in WORD_NAMES gives null, which put ignores, keeping the earlier
		// mapping.
		return i == null ? null : WORD_NAMES.get(i.value());
	}

	private static void put(Map<String, String> m, String key, String slot) {
		// Null slots are skipped so a partial mapping only replaces what it names.
		if (slot != null) m.put(key, slot);
	}

	/**
	 * Word's slot names and the DrawingML slots they name.
	 */
	private static final Map<String, String> WORD_NAMES;
	static {
		Map<String, String> m = new HashMap<>();
		m.put("dark1", "dk1");
		m.put("light1", "lt1");
		m.put("dark2", "dk2");
		m.put("light2", "lt2");
		for (int i = 1; i <= 6; i++) m.put("accent" + i, "accent" + i);
		m.put("hyperlink", "hlink");
		m.put("followedHyperlink", "folHlink");
		WORD_NAMES = Collections.unmodifiableMap(m);
	}

	/** This palette with the given colour scheme and format scheme, keeping the current ones where they are null.*/
	public ThemeColors withScheme(CTColorScheme scheme, CTStyleMatrix fmt) {
		// A new scheme replaces every slot, so slots the new scheme lacks become absent rather
		// than keeping old colours.
		return new ThemeColors(scheme == null ? slots : scheme(scheme),
				map,
				fmt == null ? formatScheme : fmt,
				placeholder);
	}

	/**
	 * The palette a chart is drawn with: this one, through the chart's theme override where it
	 * carries one and through its colour map override.
	 */
	public ThemeColors forChart(Chart chart) {

		ThemeColors tc = this;
		try {
			RelationshipsPart rp = chart.getRelationshipsPart();
			Relationship rel = rp == null ? null
					: rp.getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/themeOverride");
			Part p = rel == null ? null : rp.getPart(rel);
			if (p instanceof ThemeOverridePart) {
				Object o = XmlUtils.unwrap(((ThemeOverridePart)p).getContents());
				if (o instanceof CTBaseStylesOverride) {
					// Only a theme override whose root is a base-styles override changes the
					// scheme; any other content is ignored.
					tc = tc.withScheme(((CTBaseStylesOverride)o).getClrScheme(), ((CTBaseStylesOverride)o).getFmtScheme());
				}
			}
			// The colour map override is applied after the scheme override, so it maps onto the
			// chart's own slots.
			tc = tc.withMapping(chart.getContents().getClrMapOvr());
		} catch (Exception e) {
			// On a failure part-way, the palette keeps whatever was applied before the failure.
			log.warn("Couldn't read " + chart.getPartName() + "'s theme override or colour map: " + e.getMessage());
		}
		return tc;
	}

	/** This palette with the colour that <tt>phClr</tt> resolves to.*/
	public ThemeColors withPlaceholder(ResolvedColor color) {
		return new ThemeColors(slots, map, formatScheme, color);
	}

	/** The fixed colour a slot names, if there is one.*/
	public ResolvedColor slot(String slot) {
		return slots.get(slot);
	}

	/**
	 * A DrawingML scheme colour through the map in force.
	 */
	public ResolvedColor schemeColor(String val) {

		if (val == null) return null;
		// the placeholder is the shape's colour itself
		if ("phClr".equals(val)) return placeholder;

		String slot = map.get(val);
		// A name with no map entry is used as a slot name directly, so dk1 or lt2 resolve without
		// mapping.
		return slots.get(slot == null ? val : slot);
	}

	/**
	 * A WordprocessingML theme colour. The text and background names go through the colour map;
	 * the others name a slot directly.
	 */
	public ResolvedColor wordThemeColor(String themeColor) {

		if (themeColor == null) return null;
		switch (themeColor) {
			case "text1":       return schemeColor("tx1");
			case "background1": return schemeColor("bg1");
			case "text2":       return schemeColor("tx2");
			case "background2": return schemeColor("bg2");
			default:
				String slot = WORD_NAMES.get(themeColor);
				// Names other than the four text and background ones bypass the colour map;
				// unknown names answer null.
				return slot == null ? null : slots.get(slot);
		}
	}

	/**
	 * A SpreadsheetML theme index, which puts each light slot before its dark one.
	 * Out-of-range and negative indices answer <code>null</code>.
	 */
	public ResolvedColor sheetThemeColor(int index) {

		// Index 0 is lt1 and index 1 is dk1, the reverse of SLOTS, so SLOTS can't be indexed
		// directly.
		String[] order = { "lt1", "dk1", "lt2", "dk2",
				"accent1", "accent2", "accent3", "accent4", "accent5", "accent6",
				"hlink", "folHlink" };
		return index >= 0 && index < order.length ? slots.get(order[index]) : null;
	}

	/** The format scheme of the theme in force, where the theme defines one.*/
	public CTStyleMatrix getFormatScheme() {
		return formatScheme;
	}

	/** The colour <tt>phClr</tt> resolves to.*/
	public ResolvedColor getPlaceholder() {
		return placeholder;
	}


}
