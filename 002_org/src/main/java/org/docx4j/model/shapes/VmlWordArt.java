/*
 * Converts a VML shape whose text comes from a `<v:textpath>` into a WordArtText with one
 * single-run paragraph per line of text. The textpath style attribute is parsed into a property
 * map, and font face, size, weight, slant, kerning and alignment are derived from that map. Fill,
 * outline, shadow offsets and dash styles are delegated to VmlPaint. Conditions that cannot be
 * drawn are not thrown but recorded as string keys in a problem list that travels with the result.
 * Static helpers build gradient stop lists (run, then stops, optionally eased by sigma), and
 * paintBySets strips fill or outline from finished runs according to the shape geometry.
 */
package org.docx4j.model.shapes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.dml.CTEffectList;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNoFillProperties;
import org.docx4j.dml.STPathFillMode;
import org.docx4j.fonts.PhysicalFont;
import org.docx4j.fonts.WordLineMetrics;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.vml.CTShadow;
import org.docx4j.vml.CTTextPath;
import org.docx4j.vml.STShadowType;
import org.docx4j.vml.STTrueFalse;
import org.docx4j.vml.officedrawing.CTExtrusion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WordArt (a VML shape whose {@code <v:textpath>} renders the text) converted
 * to a {@link WordArtText}.
 */
public final class VmlWordArt {

	private static final Logger log = LoggerFactory.getLogger(VmlWordArt.class);

	/**
	 * Problem keys are plain strings placed in the result's problem list rather than messages;
	 * shadow adds SHADOW at most once.
	 */
	public static final String BAD_GEOMETRY = "render.wordart.bad_geometry";
	public static final String SHADOW = "render.wordart.shadow";

	private VmlWordArt() {
	}

	/**
	 * The {@link WordArtText} for a WordArt shape, or {@code null} when the
	 * shape is not a textpath shape.
	 *
	 * <p>Each line of the textpath string becomes its own paragraph holding a
	 * single run; every run shares the face, size, weight, style, kerning,
	 * fill and outline read from the shape and its {@code <v:textpath>}.
	 * Problems met while converting are collected on the result.
	 */
	public static WordArtText of(VmlShapes.Resolved shape, WordprocessingMLPackage pkg) {
		// Returns before anything is read, so callers can pass any resolved shape and test for
		// null.
		if (shape == null || !shape.isTextPath()) {
			return null;
		}

		List<String> problems = new ArrayList<>();

		// A missing style attribute yields an empty map, so every default below applies.
		Map<String, String> style = style(shape.child(CTTextPath.class, CTTextPath::getStyle));

		// face must run before font-size is read, because it may copy a size from the font
		// shorthand into the map; for "font:24pt Impact" the face is Impact and font-size becomes
		// 24pt.
		String face = face(style);
		double size = VmlShapes.length(style.get("font-size"), 36);
		// The negated test also catches NaN, so zero, negative and unparseable sizes all fall back
		// to 36.
		if (!(size > 0)) {
			size = 36;
		}

		String weight = style.getOrDefault("font-weight", "normal").toLowerCase(Locale.ROOT);
		// "bold" and "bolder" match by prefix and 600 to 900 match numerically, so "700" is bold
		// while "500" and "lighter" are not.
		boolean bold = weight.startsWith("bold") || weight.matches("[6-9]00");
		String slant = style.getOrDefault("font-style", "normal").toLowerCase(Locale.ROOT);
		boolean italic = slant.startsWith("italic") || slant.startsWith("oblique");

		// v-text-kern switches kerning on for the run.
		boolean kerned = truthy(style.get("v-text-kern"));

		// The colour is resolved once and shared by fill, outline and shadow; when it is null
		// every run's colour is black.
		String fillRgb = fillColour(shape);
		Object fill = fill(shape, fillRgb, problems);
		CTLineProperties outline = outline(shape, fillRgb, problems);
		// shadow only records a problem; effects stays null, so run.shadow is false for every run
		// built here.
		shadow(shape, fillRgb, problems);
		CTEffectList effects = null;

		// The extrusion must be both present and switched on before the text is marked as 3D.
		boolean threeD = shape.has(CTExtrusion.class)
				&& isOn(shape.child(CTExtrusion.class, CTExtrusion::getOn));
		if (threeD) {
			// An extrusion is reported; the text is drawn flat.
			problems.add("render.wordart.flat_3d");
		}

		String align = align(style.get("v-text-align"));

		List<WordArtText.Paragraph> paragraphs = new ArrayList<>();
		String text = shape.child(CTTextPath.class, CTTextPath::getString);
		// The limit of -1 keeps trailing empty strings, so "A\r\nB\n" gives three paragraphs: "A",
		// "B" and an empty one whose run has mark set.
		for (String line : text.split("\r\n|\r|\n", -1)) {
			WordArtText.Paragraph p = new WordArtText.Paragraph();
			p.align = align;

			WordArtText.Run run = new WordArtText.Run();
			run.text = line;
			run.mark = line.isEmpty();
			run.face = face;
			run.size = size;
			run.bold = bold;
			run.italic = italic;
			run.kerned = kerned;
			run.fill = fill;
			run.colour = fillRgb == null ? ResolvedColor.BLACK : ResolvedColor.ofHex(fillRgb);
			run.outline = outline;
			run.effects = effects;
			run.shadow = effects != null;
			run.threeD = threeD;
			run.fitted = true;
			// On failure the run's metric fields are left as they were, and the run is still
			// added.
			metrics(run, pkg);

			p.runs.add(run);
			paragraphs.add(p);
		}

		return new WordArtText(null, shape, paragraphs, problems, true);
	}

	/**
	 * Whether {@code fitshape} is switched on in the {@code <v:textpath>}.
	 */
	public static boolean isFitShape(VmlShapes.Resolved shape) {
		return isOn(shape.child(CTTextPath.class, CTTextPath::getFitshape));
	}

	/**
	 * Whether {@code fitpath} is switched on in the {@code <v:textpath>}.
	 */
	public static boolean isFitPath(VmlShapes.Resolved shape) {
		return isOn(shape.child(CTTextPath.class, CTTextPath::getFitpath));
	}

	/**
	 * The paint sets of {@code geometry} applied to {@code art}. Fill and
	 * stroke are independent: when any outline is unfilled every run loses its
	 * fill, and when any outline is unstroked every run loses its outline.
	 */
	public static void paintBySets(WordArtText art, ShapeOutlines geometry) {
		// A null art or geometry makes this a no-op.
		if (art == null || geometry == null) {
			return;
		}
		boolean fill = true;
		boolean stroke = true;
		// One unfilled or unstroked outline is enough to clear that flag for every run; an empty
		// outline list changes nothing.
		for (ShapeOutline o : geometry.getOutlines()) {
			if (o.getFill() == STPathFillMode.NONE) {
				fill = false;
			}
			if (!o.isStroked()) {
				stroke = false;
			}
		}
		for (WordArtText.Paragraph p : art.getParagraphs()) {
			for (WordArtText.Run run : p.getRuns()) {
				if (!fill) {
					// The fill becomes an explicit no-fill object rather than null, while a
					// removed outline is set to null.
					run.fill = new CTNoFillProperties();
				}
				if (!stroke) {
					run.outline = null;
				}
			}
		}
	}

	/**
	 * Whether {@code trim} is switched on in the {@code <v:textpath>}.
	 */
	public static boolean isTrim(VmlShapes.Resolved shape) {
		return isOn(shape.child(CTTextPath.class, CTTextPath::getTrim));
	}

	/**
	 * A {@code <v:textpath style=...>} as property pairs with lower-cased
	 * names, where later declarations win.
	 */
	static Map<String, String> style(String css) {
		// put overwrites, so "font-size:20pt;FONT-SIZE:30pt" leaves font-size=30pt, in first-seen
		// key order.
		Map<String, String> out = new LinkedHashMap<>();
		if (css == null) {
			return out;
		}
		for (String decl : css.split(";")) {
			int colon = decl.indexOf(':');
			// Declarations with no colon or an empty name such as "bold" or ":x" are skipped; only
			// the first colon splits, so values may contain colons.
			if (colon > 0) {
				out.put(decl.substring(0, colon).trim().toLowerCase(Locale.ROOT),
						decl.substring(colon + 1).trim());
			}
		}
		return out;
	}

	/**
	 * The run face: {@code font-family}, else the family named by the
	 * {@code font} shorthand (whose size also fills a missing
	 * {@code font-size}); only the first family is kept, unquoted.
	 * {@code Arial} when none is given.
	 */
	static String face(Map<String, String> style) {
		String fam = style.get("font-family");
		if (fam == null && style.containsKey("font")) {
			String font = style.get("font");
			// The family is whatever follows the first number-with-unit and whitespace, so "bold
			// 24pt 'Arial Black', sans" yields "'Arial Black', sans", trimmed below to Arial
			// Black.
			Matcher m = Pattern.compile("\\d+(?:\\.\\d+)?(?:pt|px|in|cm|mm|pc)\\s+(.+)$").matcher(font);
			if (m.find()) {
				fam = m.group(1);
			}
			Matcher sizeMatcher = Pattern.compile("(\\d+(?:\\.\\d+)?(?:pt|px|in|cm|mm|pc))").matcher(font);
			// This writes into the caller's map, and only when no explicit font-size exists, so an
			// explicit size always wins.
			if (sizeMatcher.find() && !style.containsKey("font-size")) {
				style.put("font-size", sizeMatcher.group(1));
			}
		}
		if (fam == null) {
			return "Arial";
		}
		String first = fam.split(",")[0].trim();
		// Quotes are removed only when the same quote character opens and closes the name.
		if (first.length() >= 2 && ((first.startsWith("\"") && first.endsWith("\"")) ||
				(first.startsWith("'") && first.endsWith("'")))) {
			first = first.substring(1, first.length() - 1);
		}
		// A name that is empty after unquoting, such as a pair of empty quotes, falls back to
		// Arial.
		return first.isEmpty() ? "Arial" : first;
	}

	/**
	 * {@code v-text-align} as a paragraph alignment: {@code justify} becomes
	 * {@code both}, {@code letter-justify}/{@code stretch-justify} become
	 * {@code distribute}; default {@code center}.
	 */
	static String align(String v) {
		if (v == null) {
			return "center";
		}
		// Matching ignores case and surrounding spaces; unknown values are centred like a missing
		// one.
		switch (v.trim().toLowerCase(Locale.ROOT)) {
			case "left":
				return "left";
			case "right":
				return "right";
			case "justify":
				return "both";
			case "letter-justify":
			case "stretch-justify":
				return "distribute";
			default:
				return "center";
		}
	}

	private static boolean truthy(String v) {
		// Only t or true counts, ignoring case and spaces; "1" or "on" is false.
		return v != null && ("t".equalsIgnoreCase(v.trim()) || "true".equalsIgnoreCase(v.trim()));
	}

	private static boolean isOn(STTrueFalse v) {
		return VmlShapes.isTrue(v);
	}

	/**
	 * The officedrawing true/false type is a separate enum, and only its T and TRUE constants
	 * count as on.
	 */
	private static boolean isOn(org.docx4j.vml.officedrawing.STTrueFalse v) {
		return v == org.docx4j.vml.officedrawing.STTrueFalse.T
				|| v == org.docx4j.vml.officedrawing.STTrueFalse.TRUE;
	}

	/**
	 * A VML number: an {@code f} suffix marks 1/65536 fixed point, a {@code %}
	 * suffix a percentage. {@code dflt} when empty or unparseable.
	 */
	static double number(String s, double dflt) {
		if (s == null || s.trim().isEmpty()) {
			return dflt;
		}
		String v = s.trim();
		try {
			// The f suffix is checked first, so "32768f" gives 0.5, "50%" gives 0.5 and "abc"
			// gives dflt.
			if (v.endsWith("f")) {
				return Double.parseDouble(v.substring(0, v.length() - 1)) / 65536.0;
			}
			if (v.endsWith("%")) {
				return Double.parseDouble(v.substring(0, v.length() - 1)) / 100.0;
			}
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/**
	 * The line metrics of the run's face, from the package's font mapper when
	 * there is one; left unset when no metrics can be had.
	 */
	private static void metrics(WordArtText.Run run, WordprocessingMLPackage pkg) {
		try {
			// Without a package or font mapper the physical font is null, and the metrics are
			// looked up by face name alone.
			PhysicalFont pf = pkg != null && pkg.getFontMapper() != null
					? pkg.getFontMapper().get(run.face) : null;
			WordLineMetrics.Metrics m = WordLineMetrics.get(run.face, pf);
			run.ascent = m.winAscent;
			run.descent = m.winDescent;
			run.single = m.lineHeightFactor();
			// East Asian metrics drop external leading entirely.
			run.leading = m.eastAsian ? 0.0 : m.externalLeading;
			run.emDescent = Math.max(m.winDescent, m.fopDescent);
		} catch (RuntimeException e) {
			log.debug("No line metrics for " + run.face + ": " + e.getMessage());
		}
	}

	// --- fill ---

	/**
	 * The fill colour of a shape as resolved by {@link VmlPaint}.
	 */
	public static String fillColour(VmlShapes.Resolved shape) {
		return VmlPaint.fillColour(shape);
	}

	/**
	 * The DrawingML fill of a run, as resolved by {@link VmlPaint}.
	 */
	static Object fill(VmlShapes.Resolved shape, String rgb, List<String> problems) {
		return VmlPaint.fill(shape, rgb, problems, "render.wordart.fill");
	}

	/**
	 * The gradient stops of {@code colors} as {@code [position in 0..1, RGB,
	 * opacity]}, sorted by position, the opacity interpolated between
	 * {@code o1} and {@code o2}. Fewer than two valid entries fall back to
	 * {@code c1} at 0 and {@code c2} at 1; otherwise the ends are padded out
	 * to 0 and 1.
	 */
	static List<double[]> run(String colors, String c1, double o1, String c2, double o2) {
		// Each entry is "position colour"; the position goes through number, so fractions, f and %
		// forms all work, and entries without a space are skipped.
		List<double[]> out = new ArrayList<>();
		if (colors != null) {
			for (String entry : colors.split(";")) {
				String trimmed = entry.trim();
				int sp = trimmed.indexOf(' ');
				if (sp >= 0) {
					double pos = number(trimmed.substring(0, sp), Double.NaN);
					String hex = VmlColours.rgb(trimmed.substring(sp + 1).trim());
					if (!Double.isNaN(pos) && hex != null) {
						pos = Math.max(0, Math.min(1, pos));
						// The colour is stored as its integer RGB value in a double, and opacity
						// is interpolated linearly by position; with o1=1 and o2=0, a stop at 0.25
						// gets opacity 0.75.
						out.add(new double[] { pos, Integer.parseInt(hex, 16), o1 + (o2 - o1) * pos });
					}
				}
			}
			// List.sort is stable, so stops at equal positions keep their input order.
			out.sort((a, b) -> Double.compare(a[0], b[0]));
		}
		// c1 and c2 must be hex strings parseable in base 16; they replace any single valid entry.
		if (out.size() < 2) {
			out.clear();
			out.add(new double[] { 0, Integer.parseInt(c1, 16), o1 });
			out.add(new double[] { 1, Integer.parseInt(c2, 16), o2 });
			return out;
		}
		if (out.get(0)[0] > 0) {
			// Padding repeats the end colour but uses o1 or o2 for opacity; stops at 0.25 and 0.75
			// gain copies at 0 and 1.
			out.add(0, new double[] { 0, out.get(0)[1], o1 });
		}
		double[] last = out.get(out.size() - 1);
		if (last[0] < 1) {
			out.add(new double[] { 1, last[1], o2 });
		}
		return out;
	}

	/**
	 * The stops laid out around {@code focus}: the run is compressed up to the
	 * focus and mirrored back after it. A negative focus reverses the run and
	 * measures from the end ({@code 1 + focus}). With {@code sigma} the run is
	 * eased first.
	 */
	static List<double[]> stops(List<double[]> run, double focus, boolean sigma) {
		List<double[]> list = run;
		double at = focus;
		// For focus -0.25 the run is reversed and mirrored in position, and the focus becomes
		// 0.75.
		if (focus < 0) {
			list = new ArrayList<>();
			for (int i = run.size() - 1; i >= 0; i--) {
				list.add(new double[] { 1 - run.get(i)[0], run.get(i)[1], run.get(i)[2] });
			}
			at = 1 + focus;
		}
		at = Math.max(0, Math.min(1, at));
		if (sigma) {
			list = sigma(list);
		}
		List<double[]> out = new ArrayList<>();
		// For stops A at 0 and B at 1 with focus 0.5, this pass gives A at 0 and B at 0.5, and the
		// mirror pass adds A at 1, so the gradient runs A-B-A; focus 0 skips this pass, which
		// leaves only the reversed run.
		if (at > 0) {
			for (double[] stop : list) {
				out.add(new double[] { at * stop[0], stop[1], stop[2] });
			}
		}
		if (at < 1) {
			for (int i = list.size() - 1; i >= 0; i--) {
				double[] stop = list.get(i);
				double x = at + (1 - at) * (1 - stop[0]);
				// A mirrored stop that lands within 1e-9 of the last one, namely the peak at the
				// focus, is not repeated.
				if (out.isEmpty() || !(Math.abs(out.get(out.size() - 1)[0] - x) < 1e-9)) {
					out.add(new double[] { x, stop[1], stop[2] });
				}
			}
		}
		return out;
	}

	/**
	 * The stop list eased segment by segment: each segment is subdivided into
	 * {@code GradientCurve.STEPS} steps, colour blended and opacity
	 * interpolated with {@code GradientCurve.weight}.
	 */
	private static List<double[]> sigma(List<double[]> run) {
		List<double[]> out = new ArrayList<>();
		for (int i = 0; i + 1 < run.size(); i++) {
			double[] from = run.get(i);
			double[] to = run.get(i + 1);
			// Later segments start at k=1 because their first point is the previous segment's end,
			// so n stops give (n-1)*STEPS+1 points.
			for (int k = i == 0 ? 0 : 1; k <= GradientCurve.STEPS; k++) {
				double w = GradientCurve.weight(k);
				// Position steps linearly in k, while colour and opacity follow
				// GradientCurve.weight.
				out.add(new double[] {
						from[0] + (to[0] - from[0]) * k / GradientCurve.STEPS,
						GradientCurve.blend((int) from[1], (int) to[1], w),
						from[2] + (to[2] - from[2]) * w });
			}
		}
		return out;
	}

	/**
	 * The DrawingML outline of a run, as resolved by {@link VmlPaint}.
	 */
	static CTLineProperties outline(VmlShapes.Resolved shape, String fillRgb, List<String> problems) {
		return VmlPaint.line(shape, fillRgb, problems, "render.wordart.outline", false);
	}

	/**
	 * A VML stroke dash style as the DrawingML one.
	 */
	static String dash(String v) {
		return VmlPaint.dash(v, false);
	}

    /**
     * The shadow offsets of a textpath shape of the given width and height.
     */
    public static java.util.List<double[]> shadows(VmlShapes.Resolved shape, double w, double h) {
        return VmlPaint.shadows(shape, w, h);
    }

    /**
     * One {@code <v:shadow offset=...>} as its drawn {@code dx dy}.
     */
    static double[] offset(String v, double w, double h, double dx, double dy) {
        return VmlPaint.offset(v, w, h, dx, dy);
    }

    /**
     * Validation only: a switched-on perspective shadow is reported once as a
     * problem. A shadow that is off or absent is ignored.
     */
    static void shadow(VmlShapes.Resolved shape, String fillRgb, List<String> problems) {
		// Nothing is reported unless a shadow element exists and is switched on.
		if (!shape.has(CTShadow.class) || !isOn(shape.child(CTShadow.class, CTShadow::getOn))) {
			return;
		}
		STShadowType type = shape.child(CTShadow.class, CTShadow::getType);
		// The contains check keeps the key single even if this is called again with the same list.
		if (type == STShadowType.PERSPECTIVE && !problems.contains(SHADOW)) {
			problems.add(SHADOW);
		}
	}

	/**
	 * Whether the shape's path contains a {@code qb} command.
	 */
	public static boolean isUndrawn(VmlShapes.Resolved shape) {
		String p = shape.getPath();
		// This is a plain substring test, so any occurrence of "qb" in the path text counts.
		return p != null && p.contains("qb");
	}

	/**
	 * Whether {@code v-same-letter-heights} is switched on
	 * ({@code t}/{@code true}) in the {@code <v:textpath style>}.
	 */
	public static boolean isSameLetterHeights(VmlShapes.Resolved shape) {
		// The style string is parsed again on each call, and only t or true switches the flag on.
		String v = style(shape.child(CTTextPath.class, CTTextPath::getStyle)).get("v-same-letter-heights");
		return truthy(v);
	}

}
