/*
 * Resolves the typefaces named in a chart's text to AWT fonts, kerning tables and vertical
 * metrics, with the theme's major and minor latin faces standing in for the +mj-lt and +mn-lt
 * references. Each lookup runs face, then map, which registers a face with the mapper the first
 * time it is seen, and then reads a cache keyed by face, bold and italic. The of factories find
 * the theme from the host part and, for a Word package, its font mapper. withFontKernTables
 * returns a copy that shares every cache and the mapper and differs only in its kerning flag.
 */
package org.docx4j.model.chart;

import java.awt.Font;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.docx4j.Docx4jProperties;
import org.docx4j.dml.BaseStyles;
import org.docx4j.dml.FontCollection;
import org.docx4j.dml.Theme;
import org.docx4j.fonts.IdentityPlusMapper;
import org.docx4j.fonts.KernTable;
import org.docx4j.fonts.Mapper;
import org.docx4j.fonts.VerticalMetrics;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.org.apache.poi.sl.draw.Docx4jDrawFontManager;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The font handling of chart rendering: resolves a chart's theme font
 * 	references to faces, maps them through the font mapper, and caches the
 * 	resulting fonts, kerning tables and vertical metrics.
 *
 * 	<p>The default theme's family names come from org.docx4j.model.color.DefaultTheme.
 *
 * 	<p>Thread-safety: all caching is through concurrent maps; the mapper's
 * 	mapping methods are called while holding the mapper's lock.
 */
public final class ChartFonts {

	private static final Logger log = LoggerFactory.getLogger(ChartFonts.class);

	private final String majorLatin;
	private final String minorLatin;
	private final Mapper mapper;
	private final Docx4jDrawFontManager manager;
	/**
	 * Faces already passed through map, so the mapper's population steps run at most once per face
	 * across this instance and its copies.
	 */
	private final Set<String> mapped;
	/**
	 * Base fonts keyed by face, bold and italic; font derives each requested size from these.
	 */
	private final Map<String, Font> fonts;
	/** The requested faces behind each family the mapper resolved them to. */
	private final Map<String, Set<String>> facesByFamily;
	/** Whether to kern by a font's own kerning table. Off by default. */
	private final boolean fontKernTables;
	/**
	 * Optional.empty records a missing table or a failed load so it isn't retried, since
	 * computeIfAbsent stores nothing when the function returns null.
	 */
	private final Map<String, Optional<KernTable>> kernTables;
	private final Map<String, Optional<VerticalMetrics>> verticalMetrics;

	private ChartFonts(String majorLatin, String minorLatin, Mapper mapper) {
		org.docx4j.model.color.DefaultTheme defaults = org.docx4j.model.color.DefaultTheme.get();
		// A null or empty theme face falls back to the configured default theme's face.
		this.majorLatin = majorLatin == null || majorLatin.isEmpty() ? defaults.majorLatin() : majorLatin;
		this.minorLatin = minorLatin == null || minorLatin.isEmpty() ? defaults.minorLatin() : minorLatin;
		this.mapper = mapper == null ? new IdentityPlusMapper() : mapper;
		// The draw font manager wraps the same mapper that map populates.
		this.manager = new Docx4jDrawFontManager(this.mapper);
		this.mapped = Collections.newSetFromMap(new ConcurrentHashMap<>());
		this.fonts = new ConcurrentHashMap<>();
		this.facesByFamily = new ConcurrentHashMap<>();
		this.kernTables = new ConcurrentHashMap<>();
		this.verticalMetrics = new ConcurrentHashMap<>();
		this.fontKernTables = false;
	}

	/** A copy sharing base's mapper and caches - see withFontKernTables. */
	private ChartFonts(ChartFonts base, boolean fontKernTables) {
		this.majorLatin = base.majorLatin;
		this.minorLatin = base.minorLatin;
		this.mapper = base.mapper;
		this.manager = base.manager;
		this.mapped = base.mapped;
		this.fonts = base.fonts;
		this.facesByFamily = base.facesByFamily;
		this.kernTables = base.kernTables;
		this.verticalMetrics = base.verticalMetrics;
		this.fontKernTables = fontKernTables;
	}

	/** These fonts with kerning by font kerning tables. */
	public ChartFonts withFontKernTables() {
		// Returns this when the flag is already on. The copy shares every cache, so fonts loaded
		// through either object are reused by both.
		return fontKernTables ? this : new ChartFonts(this, true);
	}

	public boolean kernsByFontKernTables() {
		return fontKernTables;
	}

	/** The kerning table of a typeface's mapped font, or null when it has none,
	 * 	or no face can be loaded for it. */
	public KernTable kernTable(String typeface, boolean bold, boolean italic) {
		String face = face(typeface);
		map(face);
		// Keyed by the resolved face rather than the typeface, so +mn-lt and the minor face's
		// literal name share an entry. A RuntimeException while loading is cached as empty.
		Optional<KernTable> t = kernTables.computeIfAbsent(face + "|" + bold + "|" + italic, k -> {
			try {
				return Optional.ofNullable(KernTable.of(manager.fontFile(face, bold, italic)));
			} catch (RuntimeException e) {
				log.debug("No kern table for " + face + ": " + e);
				return Optional.empty();
			}
		});
		return t.orElse(null);
	}

	/** The vertical metrics of an (unmapped) typeface's mapped font, or null when
	 * 	no face can be loaded for it - see VerticalMetrics. */
	public VerticalMetrics verticalMetrics(String typeface, boolean bold, boolean italic) {
		String face = face(typeface);
		map(face);
		// Cached the same way as kernTable, in its own map.
		Optional<VerticalMetrics> m = verticalMetrics.computeIfAbsent(face + "|" + bold + "|" + italic, k -> {
			try {
				return Optional.ofNullable(VerticalMetrics.of(manager.fontFile(face, bold, italic)));
			} catch (RuntimeException e) {
				log.debug("No vertical metrics for " + face + ": " + e);
				return Optional.empty();
			}
		});
		return m.orElse(null);
	}

	/** The latin typefaces of a theme (null or empty for the defaults) and the font
	 * 	mapper (null for an IdentityPlusMapper). */
	public static ChartFonts of(String majorLatin, String minorLatin, Mapper mapper) {
		return new ChartFonts(majorLatin, minorLatin, mapper);
	}

	/** As above, from a Theme (null for the defaults). */
	public static ChartFonts of(Theme theme, Mapper mapper) {
		String major = null;
		String minor = null;
		// A missing theme, theme elements or font scheme leaves both faces null, which the
		// constructor replaces with the defaults.
		BaseStyles.FontScheme fs = theme == null || theme.getThemeElements() == null
				? null : theme.getThemeElements().getFontScheme();
		if (fs != null) {
			major = latin(fs.getMajorFont());
			minor = latin(fs.getMinorFont());
		}
		return new ChartFonts(major, minor, mapper);
	}

	/** The fonts of a package's part - its theme (of the layout's master, for
	 * 	a slide), and the package's font mapper for a WordprocessingMLPackage. */
	public static ChartFonts of(Part host) {
		OpcPackage pkg = host == null ? null : host.getPackage();
		Mapper mapper = null;
		// Only a WordprocessingMLPackage supplies a mapper here. Other packages, or a failure to
		// get one, leave it null, so an IdentityPlusMapper is used.
		if (pkg instanceof WordprocessingMLPackage) {
			try {
				mapper = ((WordprocessingMLPackage) pkg).getFontMapper();
			} catch (Exception e) {
				log.debug("no font mapper: " + e.getMessage());
			}
		}
		return of(theme(host), mapper);
	}

	private static String latin(FontCollection fc) {
		return fc == null || fc.getLatin() == null ? null : fc.getLatin().getTypeface();
	}

	/** The theme that styles the part: for a slide, its layout's master's theme;
	 * 	else the main document's or the workbook's. Null when there is none or it
	 * 	can't be read. */
	private static Theme theme(Part host) {
		try {
			ThemePart tp = null;
			OpcPackage pkg = host == null ? null : host.getPackage();
			// A slide's theme is reached through its layout's slide master; a missing layout or
			// master means no theme.
			if (host instanceof SlidePart) {
				SlideLayoutPart layout = ((SlidePart) host).getSlideLayoutPart();
				Part master = layout == null ? null : layout.getSlideMasterPart();
				tp = master == null ? null : related(master);
			} else if (pkg instanceof WordprocessingMLPackage) {
				tp = ((WordprocessingMLPackage) pkg).getMainDocumentPart().getThemePart();
			} else if (pkg instanceof SpreadsheetMLPackage) {
				tp = ((SpreadsheetMLPackage) pkg).getWorkbookPart().getThemePart();
			}
			// Any exception in this chain, such as a missing main document or workbook part, is
			// caught below and yields null.
			return tp == null ? null : tp.getContents();
		} catch (Exception e) {
			// An unreadable theme shouldn't fail the rendering, so the defaults serve.
			log.warn("Couldn't read the chart's host's theme: " + e.getMessage());
			return null;
		}
	}

	private static ThemePart related(Part part) {
		RelationshipsPart rp = part.getRelationshipsPart();
		Relationship rel = rp == null ? null
				: rp.getRelationshipByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme");
		Part p = rel == null ? null : rp.getPart(rel);
		return p instanceof ThemePart ? (ThemePart) p : null;
	}

	public String getMajorLatin() {
		return majorLatin;
	}

	public String getMinorLatin() {
		return minorLatin;
	}

	/** A chart's latin font reference, resolved to a face name:
	 * 	+mj-lt &#8594; the theme's major latin, +mn-lt &#8594; its minor (and an
	 * 	omitted or empty typeface resolves to the minor), else the reference
	 * 	itself - the literal, unmapped name. */
	public String face(String typeface) {
		// For a theme whose major latin is X and minor latin is Y, +mj-lt gives X; null, an empty
		// string or +mn-lt gives Y; and any other name is returned unchanged.
		if (typeface == null || typeface.isEmpty() || "+mn-lt".equals(typeface))
			return minorLatin;
		if ("+mj-lt".equals(typeface))
			return majorLatin;
		return typeface;
	}

	/** The AWT font for a face/weight/size, created once per face and style and
	 * 	derived to the size. A face mapped to another family is recorded in
	 * 	facesByFamily. */
	public Font font(String typeface, boolean bold, boolean italic, double size) {
		String face = face(typeface);
		map(face);
		String key = face + "|" + bold + "|" + italic;
		// The base font is created once per key, and each call derives the requested size from it,
		// so different sizes of one face and style share a single creation.
		Font base = fonts.computeIfAbsent(key,
				k -> manager.createAWTFont(null, () -> face, 1d, bold, italic));
		// When the mapper resolves a face to another family, the requested face is recorded under
		// that family. A difference only in letter case does not count.
		if (!face.equalsIgnoreCase(base.getFamily()))
			facesByFamily.computeIfAbsent(base.getFamily(),
					k -> Collections.newSetFromMap(new ConcurrentHashMap<>())).add(face);
		return base.deriveFont((float) size);
	}

	/** The requested faces, by mapping target (family) - see font. */
	Map<String, Set<String>> facesByFamily() {
		return facesByFamily;
	}

	/** The mapping of a face, done once only. */
	private void map(String face) {
		// Faces the mapper already knows skip every step. mapped.add is atomic, so only one of
		// several concurrent callers runs the steps for a face, and a face whose mapping failed is
		// not retried.
		if (mapper.get(face) == null && mapped.add(face)) {
			Set<String> one = Collections.singleton(face);
			try {
				// Locking the mapper serialises these steps across every ChartFonts that shares
				// it, since each step changes its mappings.
				synchronized (mapper) {
					mapper.populateFontMappings(one, null);
					mapper.addMetricallyCompatibleSubstitutes();
					// docx4j's Mapper has no further substitution passes (class-based, Word defaults, bold aliases)
				}
			} catch (Exception e) {
				// A mapping failure shouldn't fail the rendering, so the (now partial)
				// mapping serves.
				log.warn("Couldn't map the chart font " + face + ": " + e.getMessage());
			}
		}
	}
}
