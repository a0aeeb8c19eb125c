/*
 * An embedded TrueType or OpenType face, already de-obfuscated, read with fontbox for the glyph
 * tests: the Unicode cmap both ways, whether a glyph has an outline (glyf contours or a CFF
 * charstring that draws), advances from hmtx, units per em from head, glyph names from post, and
 * single-glyph substitutions of the GSUB features a run turns on. The face is held whole while the
 * walk runs, and its size counts against the run's byte budget.
 */
package org.docx4j.model.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.GlyphTable;
import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.ttf.model.GsubData;
import org.apache.fontbox.ttf.model.ScriptFeature;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * One embedded face, read for the glyph tests.
 */
final class InspectFace {

	/** The face is larger than what is left of the byte budget. */
	static final class OverBudget extends Exception {

		private static final long serialVersionUID = 1L;

		OverBudget(long size) {
			super(size + " bytes");
		}
	}

	/** The bytes are not a TrueType or OpenType face. */
	static final class NotTrueType extends Exception {

		private static final long serialVersionUID = 1L;

		NotTrueType(String why) {
			super(why);
		}
	}

	private final TrueTypeFont font;
	private final long size;
	private final CmapLookup cmap;
	private final HorizontalMetricsTable hmtx;
	private final GlyphTable glyf;
	private final org.apache.fontbox.cff.CFFFont cff;
	private final String[] names;
	private final GsubData gsub;
	final int unitsPerEm;

	private InspectFace(TrueTypeFont font, long size) throws IOException {
		this.font = font;
		this.size = size;
		this.cmap = font.getUnicodeCmapLookup(false);
		this.hmtx = font.getHorizontalMetrics();
		boolean postScript = font instanceof OpenTypeFont && ((OpenTypeFont) font).isPostScript();
		this.glyf = postScript ? null : font.getGlyph();
		this.cff = postScript ? ((OpenTypeFont) font).getCFF().getFont() : null;
		PostScriptTable post = font.getPostScript();
		this.names = post == null ? null : post.getGlyphNames();
		GsubData g = null;
		try {
			g = font.getGsubData();
		} catch (IOException | RuntimeException e) {
			// a face whose GSUB cannot be read has no substitutions
		}
		this.gsub = g;
		this.unitsPerEm = font.getUnitsPerEm();
	}

	/**
	 * Reads a face within the budget.
	 *
	 * @throws OverBudget when the face is larger than the budget
	 * @throws NotTrueType when it is not an sfnt face (a collection counts as not one)
	 */
	static InspectFace read(byte[] face, long budget) throws OverBudget, NotTrueType, IOException {
		if (face.length > budget) {
			throw new OverBudget(face.length);
		}
		if (face.length < 12) {
			throw new NotTrueType("too short");
		}
		int tag = (face[0] & 0xff) << 24 | (face[1] & 0xff) << 16 | (face[2] & 0xff) << 8 | (face[3] & 0xff);
		TrueTypeFont font;
		if (tag == 0x00010000 || tag == 0x74727565 /* true */) {
			font = new TTFParser(false).parse(new RandomAccessReadBuffer(face));
		} else if (tag == 0x4F54544F /* OTTO */) {
			font = new OTFParser(false).parse(new RandomAccessReadBuffer(face));
		} else {
			throw new NotTrueType(String.format("tag %08x", tag));
		}
		return new InspectFace(font, face.length);
	}

	/** The bytes the face holds while it is read. */
	long held() {
		return size;
	}

	/** The glyph the cmap gives the character, 0 when it has none; null without a Unicode cmap. */
	Integer glyph(int codePoint) {
		return cmap == null ? null : cmap.getGlyphId(codePoint);
	}

	/** Whether the glyph draws anything. */
	boolean outline(int glyph) {
		try {
			if (glyf != null) {
				GlyphData d = glyf.getGlyph(glyph);
				return d != null && d.getNumberOfContours() != 0;
			}
			if (cff != null) {
				return !cff.getType2CharString(glyph).getPath().getBounds2D().isEmpty();
			}
		} catch (IOException | RuntimeException e) {
			// a glyph that cannot be read is taken as drawing, so it is not reported blank
		}
		return true;
	}

	/** The characters the cmap maps to the glyph. */
	List<Integer> codes(int glyph) {
		List<Integer> l = cmap == null ? null : cmap.getCharCodes(glyph);
		return l == null ? Collections.emptyList() : l;
	}

	int advance(int glyph) {
		return hmtx == null ? 0 : hmtx.getAdvanceWidth(glyph);
	}

	/** Whether the post table names the glyphs. */
	boolean hasNames() {
		return names != null && names.length > 0;
	}

	String name(int glyph) {
		return names == null || glyph < 0 || glyph >= names.length ? null : names[glyph];
	}

	/**
	 * The characters a glyph name stands for, after the Adobe Glyph List rules: a suffix after
	 * the first dot is dropped, ligature components are joined by underscores, and each
	 * component is uniXXXX (one or more groups of four hex digits), uXXXX to uXXXXXX, a single
	 * letter or digit, or a digit's English name. Other names give nothing.
	 */
	static List<Integer> named(String glyphName) {
		List<Integer> out = new ArrayList<>();
		if (glyphName == null) {
			return out;
		}
		int dot = glyphName.indexOf('.');
		String base = dot >= 0 ? glyphName.substring(0, dot) : glyphName;
		for (String c : base.split("_")) {
			if (c.matches("uni([0-9A-F]{4})+")) {
				for (int i = 3; i < c.length(); i += 4) {
					out.add(Integer.parseInt(c.substring(i, i + 4), 16));
				}
			} else if (c.matches("u[0-9A-F]{4,6}")) {
				out.add(Integer.parseInt(c.substring(1), 16));
			} else if (c.length() == 1 && Character.isLetterOrDigit(c.charAt(0)) && c.charAt(0) < 0x80) {
				out.add((int) c.charAt(0));
			} else {
				int digit = DIGITS.indexOf(c);
				if (digit >= 0) {
					out.add('0' + digit);
				}
			}
		}
		return out;
	}

	private static final List<String> DIGITS = java.util.Arrays.asList(
			"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine");

	/** The glyphs the features, where the face supports them, put in the glyph's place. */
	List<Integer> substitutions(int glyph, Set<String> features) {
		List<Integer> out = new ArrayList<>();
		if (gsub == null || gsub == GsubData.NO_DATA_FOUND) {
			return out;
		}
		List<Integer> key = Collections.singletonList(glyph);
		for (String f : features) {
			try {
				if (!gsub.isFeatureSupported(f)) {
					continue;
				}
				ScriptFeature feature = gsub.getFeature(f);
				if (feature.canReplaceGlyphs(key)) {
					Integer r = feature.getReplacementForGlyphs(key);
					if (r != null && r != glyph) {
						out.add(r);
					}
				}
			} catch (RuntimeException e) {
				// a feature that cannot be read substitutes nothing
			}
		}
		return out;
	}
}
