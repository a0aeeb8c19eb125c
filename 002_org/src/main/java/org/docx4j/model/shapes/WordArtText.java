/*
 * Decides whether a wps:wsp shape is WordArt and, if it is, reads its text-box content into
 * Paragraph and Run value objects with resolved formatting, line metrics and w14 effects. The
 * method of first screens the body properties: a warp preset, an unwrapped textNoShape, or an
 * unflattened scene. If none of those apply, it looks for a text fill or text outline in the runs
 * or styles. It then has a Reader walk blocks, paragraphs, inline containers and runs, and stops
 * at the first element it can't read, returning that element's class name. When a shape that
 * qualifies holds such an element, the whole shape is left as text. The public static helpers
 * (turns, drawsNothing, lightsAlone, hasBodyEffect, bodyRun) apply the same rules to single runs
 * and scenes for callers outside the walk.
 */
package org.docx4j.model.shapes;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTWordprocessingShape;
import org.docx4j.convert.out.ConversionReport;
import org.docx4j.dml.CTCamera;
import org.docx4j.dml.CTEffectList;
import org.docx4j.dml.CTGradientFillProperties;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNoFillProperties;
import org.docx4j.dml.CTScene3D;
import org.docx4j.dml.CTShape3D;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTTextBodyProperties;
import org.docx4j.dml.STPresetCameraType;
import org.docx4j.dml.STTextWrappingType;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.model.color.WordColors;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.w14.CTBevel;
import org.docx4j.w14.CTLightRig;
import org.docx4j.w14.CTProps3D;
import org.docx4j.w14.CTReflection;
import org.docx4j.w14.CTShadow;
import org.docx4j.w14.CTSphereCoords;
import org.docx4j.w14.STLightRigDirection;
import org.docx4j.w14.STLightRigType;
import org.docx4j.w14.STPresetMaterialType;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.CTMarkup;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTSmartTagRun;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.CTTxbxContent;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.DelText;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.ProofErr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.STVerticalAlignRun;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.UnderlineEnumeration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WordArt held in a {@code wps:wsp} shape, read into plain paragraphs and runs
 * with their resolved formatting and text effects, so the layout can place the
 * glyphs without walking DrawingML a second time.
 */
public final class WordArtText {

	private static final Logger log = LoggerFactory.getLogger(WordArtText.class);

	/** Report code: the WordArt holds content it can't draw and is left as text. */
	public static final String CONTENT = "render.wordart.content";
	/** Report code: a run's effects couldn't be read. */
	public static final String EFFECT = "render.wordart.effect";
	public static final String FLAT_3D = "render.wordart.flat_3d";
	public static final String UNKNOWN_PRESET = "render.wordart.unknown_preset";
	public static final String FONT = "render.wordart.font";
	public static final String DECORATION = "render.wordart.decoration";
	public static final String OVER_LIMIT = "render.wordart.over_limit";
	public static final String FILL = "render.wordart.fill";
	public static final String BODY_EFFECT = "render.wordart.body_effect";
	public static final String OUTLINE = "render.wordart.outline";

	/**
	 * Mutable holder that Reader.paragraph fills by writing its package-private fields directly;
	 * the getters give read-only access. The field defaults are what remain when the effective
	 * paragraph properties leave a value unset.
	 */
	public static final class Paragraph {
		/** "left", "center", "right", "both", "distribute". */
		String align = "left";
		/** Paragraph indents, points. */
		double indLeft;
		double indRight;
		double indFirst;
		/** Space above/below the paragraph, points. */
		double spaceBefore;
		double spaceAfter;
		/** Line spacing rule: "auto" (multiple, line/240), "exact"/"atLeast" (line/20, points). */
		String lineRule = "auto";
		/**
		 * Under the auto rule this is in 240ths of a line, so the default 240 is single spacing. A
		 * w:line of 360 with auto stays 360 (one and a half lines), while the same 360 with exact
		 * or atLeast is stored as 18 points.
		 */
		double line = 240;

		/**
		 * Runs in document order, including zero-length break runs and, for a paragraph with no
		 * other runs, exactly one mark run.
		 */
		final List<Run> runs = new ArrayList<Run>();

		public String getAlign() {
			return align;
		}

		public double getIndLeft() {
			return indLeft;
		}

		public double getIndRight() {
			return indRight;
		}

		public double getIndFirst() {
			return indFirst;
		}

		public double getSpaceBefore() {
			return spaceBefore;
		}

		public double getSpaceAfter() {
			return spaceAfter;
		}

		public String getLineRule() {
			return lineRule;
		}

		public double getLine() {
			return line;
		}

		public List<Run> getRuns() {
			// Outside callers get an unmodifiable view, while Reader still appends to the field
			// itself.
			return Collections.unmodifiableList(runs);
		}
	}

	/**
	 * One stretch of text sharing one set of effective run properties, or a zero-length break or
	 * mark run. Those zero-length runs still carry a size, face and metrics so the layout can size
	 * the line they stand on.
	 */
	public static final class Run {
		/** The characters, upper-cased when the run has caps. */
		String text;
		/** A line break ({@code w:br} or {@code w:cr}) at this point. */
		boolean lineBreak;

		/** The run's Latin face. */
		String face;
		boolean bold;
		boolean italic;
		boolean caps;
		boolean smallCaps;
		boolean kerned;
		/**
		 * Points, half the w:sz value, 10 when no size is given; scaled to 65% for superscript and
		 * subscript.
		 */
		double size;
		/** Character spacing, points. */
		double spacing;

		/** The run's colour: {@code w:color}, else black. */
		ResolvedColor colour;
		/**
		 * {@code w14:textFill} as a DrawingML fill: a {@link CTSolidColorFillProperties},
		 * a {@link CTGradientFillProperties}, {@code noFill}. Null when the run
		 * has no text fill.
		 */
		Object fill;
		CTLineProperties outline;
		boolean shadow;
		boolean glow;
		boolean reflection;
		/** A 3-D shape is drawn for the run. */
		boolean threeD;
		/** The run carries {@code w14:textFill}. */
		boolean textFill;
		/**
		 * Set only when the text fill is solid and TextEffects reports alpha on it; paint then
		 * chooses PATHS.
		 */
		boolean alpha;
		/** The run's effects as a DrawingML effect list. */
		CTEffectList effects;
		/** The run's 3-D shape, or null. */
		CTShape3D shape3d;
		/**
		 * Read only when the run has a 3-D shape; otherwise it stays null.
		 */
		CTScene3D scene3d;
		/** Lights alone, with no material. */
		boolean noMaterial;
		/** {@code w:lang} of the run. */
		String lang;
		/** The effective run properties. */
		RPr rPr;
		/** The run stands for an empty paragraph's mark. */
		boolean mark;

		/**
		 * Ascent and descent in ems, and the line height factor: the Win
		 * metrics of the face where they are known.
		 */
		double ascent = 0.8;
		double descent = 0.2;
		/**
		 * These defaults stand whenever metrics() can't get the face's measurements.
		 */
		double single = 1.2;
		/** The external leading of the face; zero for East Asian faces. */
		double leading;
		boolean fitted;
		double emDescent;

		public double getAscent() {
			return ascent;
		}

		public double getDescent() {
			return descent;
		}

		public double getLeading() {
			return leading;
		}

		public double getSingle() {
			return single;
		}

		public String getText() {
			return text;
		}

		public boolean isBreak() {
			return lineBreak;
		}

		public String getFace() {
			return face;
		}

		public boolean isBold() {
			return bold;
		}

		public boolean isItalic() {
			return italic;
		}

		public boolean isSmallCaps() {
			return smallCaps;
		}

		public boolean isKerned() {
			return kerned;
		}

		public double getSize() {
			return size;
		}

		public double getSpacing() {
			return spacing;
		}

		public ResolvedColor getColour() {
			return colour;
		}

		public Object getFill() {
			return fill;
		}

		public CTLineProperties getOutline() {
			return outline;
		}

		public boolean hasEffect() {
			// True as soon as any shadow, glow or reflection element is present, even one that
			// draws nothing. In that case the effect list is read, and if the read yields null, of
			// reports EFFECT once for the whole shape.
			return shadow || glow || reflection;
		}

		public CTEffectList getEffects() {
			return effects;
		}

		public boolean isThreeD() {
			return threeD;
		}

		public CTShape3D getShape3D() {
			return shape3d;
		}

		public CTScene3D getScene3D() {
			return scene3d;
		}

		public boolean hasNoMaterial() {
			return noMaterial;
		}

		public boolean isFitted() {
			return fitted;
		}

		public double getEmDescent() {
			return emDescent;
		}

		public boolean isMark() {
			return mark;
		}

		/** Underline, strike, highlight, shading and the baseline shift of the run. */
		UnderlineEnumeration underline;
		ResolvedColor underlineColour;
		ResolvedColor highlight;
		ResolvedColor shading;
		boolean strike;
		boolean doubleStrike;
		double rise;

		public UnderlineEnumeration getUnderline() {
			return underline;
		}

		public ResolvedColor getUnderlineColour() {
			return underlineColour;
		}

		public boolean isStrike() {
			return strike;
		}

		public boolean isDoubleStrike() {
			return doubleStrike;
		}

		public ResolvedColor getHighlight() {
			return highlight;
		}

		public ResolvedColor getShading() {
			return shading;
		}

		/** The baseline shift of a superscript or subscript, points, up positive. */
		public double getRise() {
			return rise;
		}

		public boolean hasDecoration() {
			// The baseline shift is not counted as a decoration.
			return underline != null || strike || doubleStrike || highlight != null || shading != null;
		}

		/** {@code w:lang} of the run, or null. */
		public String getLang() {
			return lang;
		}

		public RPr getRPr() {
			return rPr;
		}

		/**
		 * How the run is painted: nothing when it has no fill and no drawn
		 * outline, as glyph paths when warped, outlined, gradient-filled or
		 * translucent, else as plain text.
		 */
		public Paint paint(boolean warped) {
			// Examples: a noFill text fill with no outline gives NONE. A noFill fill with a
			// solid-filled outline gives PATHS, since the outline must still be drawn. A plain
			// solid fill with no alpha on an unwarped body gives TEXT. An outline that carries
			// noFill never counts as drawn, whatever other fill it also names.
			boolean none = fill instanceof CTNoFillProperties;
			boolean line = outline != null && outline.getNoFill() == null
					&& (outline.getSolidFill() != null || outline.getGradFill() != null || outline.getPattFill() != null);
			if (none && !line)
				return Paint.NONE;
			if (warped || line || fill instanceof CTGradientFillProperties || alpha)
				return Paint.PATHS;
			return Paint.TEXT;
		}
	}

	/** How a run is painted. */
	public enum Paint { TEXT, PATHS, NONE }

	private final CTWordprocessingShape shape;
	/** The VML text path when this is VML WordArt; null for DrawingML WordArt. */
	private final VmlShapes.Resolved vml;
	private final List<Paragraph> paragraphs;
	/**
	 * Kept as the same mutable list passed to the constructor, unlike paragraphs, which is wrapped
	 * read-only.
	 */
	private final List<String> problems;
	/** The body carries a {@code prstTxWarp} other than {@code textNoShape}. */
	private final boolean warped;

	/**
	 * The DrawingML form, with no VML text path.
	 */
	private WordArtText(CTWordprocessingShape shape, List<Paragraph> paragraphs, List<String> problems, boolean warped) {
		this(shape, null, paragraphs, problems, warped);
	}

	/**
	 * Package-private so VML WordArt can be built with its resolved text path alongside the shape.
	 */
	WordArtText(CTWordprocessingShape shape, VmlShapes.Resolved vml, List<Paragraph> paragraphs, List<String> problems, boolean warped) {
		this.shape = shape;
		this.vml = vml;
		this.paragraphs = Collections.unmodifiableList(paragraphs);
		this.problems = problems;
		this.warped = warped;
	}

	public CTWordprocessingShape getShape() {
		return shape;
	}

	/** The VML text path, when this is VML WordArt. */
	public VmlShapes.Resolved getVml() {
		return vml;
	}

	/** The shape's body properties, or null. */
	public CTTextBodyProperties getBodyPr() {
		return shape == null ? null : shape.getBodyPr();
	}

	public List<Paragraph> getParagraphs() {
		return paragraphs;
	}

	/** The warp preset when the body is warped; else null. */
	public String getWarp() {
		// warped is set in of only when prstTxWarp and its preset are both present, so for that
		// path the chain here doesn't reach a null.
		return warped ? shape.getBodyPr().getPrstTxWarp().getPrst().value() : null;
	}

	/** Report codes raised while reading the runs. */
	public List<String> getProblems() {
		return problems;
	}

	/**
	 * The WordArt of a {@code wps:wsp}, or null when the shape is an ordinary
	 * text box or its content can't be drawn as WordArt.
	 */
	public static WordArtText of(CTWordprocessingShape wsp, WordprocessingMLPackage pkg) {
		// No shape, no package, or no text at all: never WordArt.
		if (wsp == null || pkg == null || !ShapeText.hasText(wsp))
			return null;
		org.docx4j.dml.CTTextBodyProperties b = wsp.getBodyPr();
		String warp = b == null || b.getPrstTxWarp() == null || b.getPrstTxWarp().getPrst() == null ? null
				: b.getPrstTxWarp().getPrst().value();
		// Example: prst textArchUp gives warped true. textNoShape gives false and is left to the
		// wrap test on the next step; no prstTxWarp at all also gives false.
		boolean warped = warp != null && !"textNoShape".equals(warp);
		// {@code textNoShape} is how plain text boxes are declared too; only an
		// unwrapped one is read as WordArt.
		boolean wordForm = "textNoShape".equals(warp) && b.getWrap() == STTextWrappingType.NONE;
		// A scene on a body that isn't flattened may turn the glyphs.
		boolean scene = b != null && b.getScene3D() != null && b.getFlatTx() == null;
		// Otherwise only a text fill or outline in the runs or styles makes it WordArt.
		if (!warped && !wordForm && !scene && !mayHaveTextEffects(wsp.getTxbx().getTxbxContent(), pkg))
			return null;

		List<Paragraph> paragraphs = new ArrayList<Paragraph>();
		List<String> problems = new ArrayList<String>();
		String unread;
		try {
			// Catches the IllegalStateException the Reader throws when the package has no property
			// resolver, along with any other failure while reading, and treats the shape as not
			// WordArt.
			unread = read(wsp.getTxbx().getTxbxContent().getContent(), pkg, paragraphs);
		} catch (RuntimeException e) {
			log.warn("A text box couldn't be read as WordArt: " + e, e);
			return null;
		}
		// Whether any drawn run needs its glyph paths, and an effect that
		// couldn't be read is reported once.
		boolean paths = false;
		boolean any = false;
		for (Paragraph p : paragraphs)
			for (Run r : p.runs) {
				// Break and mark runs hold no text, so a shape with only empty paragraphs leaves
				// any false and is not WordArt.
				if (r.lineBreak || r.mark)
					continue;
				any = true;
				// Passing false leaves the warp out of this test; a warp already qualifies the
				// shape on its own.
				if (r.paint(false) != Paint.TEXT)
					paths = true;
				if (r.hasEffect() && r.effects == null && !problems.contains(WordArtText.EFFECT))
					problems.add(WordArtText.EFFECT);
			}

		WordArtText art = new WordArtText(wsp, paragraphs, problems, warped);
		// A scene qualifies only when getWholeScene finds it turns the text or a run has a 3-D
		// shape, which needs the runs already read.
		if ((warped || wordForm || paths || (scene && art.getWholeScene() != null)) && any) {
			// Content that can't be read leaves the WordArt as text.
			if (unread != null) {
				ConversionReport.warn(log, "render.wordart.content",
						"WordArt holding " + unread + " is left as text (CR-083 D9)");
				return null;
			}
			return art;
		}
		return null;
	}

	/**
	 * Whether any run, the document defaults or any style carries a
	 * {@code w14} text fill or text outline.
	 */
	private static boolean mayHaveTextEffects(CTTxbxContent content, WordprocessingMLPackage pkg) {
		// A one-element array lets the anonymous callback set the flag; shouldTraverse then stops
		// the descent once a match is found.
		final boolean[] found = { false };
		new org.docx4j.TraversalUtil(content.getContent(), new org.docx4j.TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof R) {
					RPr r = ((R) o).getRPr();
					if (r != null && (r.getTextFill() != null || r.getTextOutline() != null))
						found[0] = true;
				}
				return null;
			}

			@Override
			public boolean shouldTraverse(Object o) {
				return !found[0];
			}
		});
		if (found[0])
			return true;

		// Effects may also reach the runs through the document defaults or styles.
		StyleDefinitionsPart sdp = pkg.getMainDocumentPart().getStyleDefinitionsPart();
		if (sdp == null)
			return false;
		Styles styles;
		try {
			// A failure here returns true so the runs are still read; of then decides from what
			// the runs actually hold.
			styles = sdp.getContents();
		} catch (Exception e) {
			// Unreadable styles may hold anything.
			return true;
		}
		if (styles == null)
			return false;
		if (styles.getDocDefaults() != null && styles.getDocDefaults().getRPrDefault() != null) {
			RPr r = styles.getDocDefaults().getRPrDefault().getRPr();
			if (r != null && (r.getTextFill() != null || r.getTextOutline() != null))
				return true;
		}
		for (Style s : styles.getStyle()) {
			RPr r = s.getRPr();
			if (r != null && (r.getTextFill() != null || r.getTextOutline() != null))
				return true;
			PPr p = s.getPPr();
			if (p != null && p.getRPr() != null
					&& (p.getRPr().getTextFill() != null || p.getRPr().getTextOutline() != null))
				return true;
		}
		return false;
	}

	/**
	 * Whether the scene's camera turns the text: a preset other than
	 * orthographic front, or a rotation.
	 */
	public static boolean turns(CTScene3D scene) {
		// Examples: an orthographicFront camera with no rotation, or rotation 0/0/0, gives false.
		// A perspectiveFront preset gives true. No preset but a rotation with lon set gives true.
		// A scene with no camera gives false.
		CTCamera c = scene == null ? null : scene.getCamera();
		if (c == null)
			return false;
		if (c.getPrst() != null && c.getPrst() != STPresetCameraType.ORTHOGRAPHIC_FRONT)
			return true;
		return c.getRot() != null && (c.getRot().getLat() != 0 || c.getRot().getLon() != 0 || c.getRot().getRev() != 0);
	}

	/** The body's scene when it turns the text or a run has a 3-D shape, else null. */
	public CTScene3D getWholeScene() {
		org.docx4j.dml.CTTextBodyProperties b = shape == null ? null : shape.getBodyPr();
		// flatTx keeps the text flat, so no scene is applied to the whole body.
		if (b == null || b.getFlatTx() != null || b.getScene3D() == null)
			return null;
		if (turns(b.getScene3D()))
			return b.getScene3D();
		for (Paragraph p : paragraphs)
			for (Run r : p.runs)
				if (r.shape3d != null)
					return b.getScene3D();
		return null;
	}

	/** The body carries both {@code flatTx} and a scene. */
	public boolean isFlatText() {
		org.docx4j.dml.CTTextBodyProperties b = shape == null ? null : shape.getBodyPr();
		return b != null && b.getFlatTx() != null && b.getScene3D() != null;
	}

	/** The body's {@code a:scene3d}, or null. */
	public CTScene3D getBodyScene() {
		org.docx4j.dml.CTTextBodyProperties b = shape == null ? null : shape.getBodyPr();
		return b == null ? null : b.getScene3D();
	}

	/** Neither an extrusion nor a bevel with size is present. */
	public static boolean drawsNothing(CTProps3D p) {
		// A bevel whose width or height is absent counts as having that size. So a bevelT with w=0
		// draws nothing, while a bevelT with no w and no h draws something. An extrusion of 0 with
		// no bevel draws nothing.
		if (p == null)
			return true;
		if (p.getExtrusionH() != null && p.getExtrusionH() > 0)
			return false;
		for (CTBevel b : new CTBevel[] { p.getBevelT(), p.getBevelB() })
			if (b != null && (b.getW() == null || b.getW() > 0) && (b.getH() == null || b.getH() > 0))
				return false;
		return true;
	}

	/**
	 * Lights with no surface to light: the 3-D properties draw nothing, yet
	 * the light rig differs from an unturned three-point rig from the top.
	 */
	public static boolean lightsAlone(org.docx4j.w14.CTScene3D scene, CTProps3D p) {
		// Examples: with nothing drawn, a threePt rig from t with no rotation gives false. A
		// balanced rig, a direction other than t, or any non-zero rotation gives true. A scene
		// with no light rig gives false.
		if (scene == null || !drawsNothing(p))
			return false;
		CTLightRig rig = scene.getLightRig();
		if (rig == null)
			return false;
		boolean threePt = rig.getRig() == null || rig.getRig() == STLightRigType.THREE_PT;
		boolean top = rig.getDir() == null || rig.getDir() == STLightRigDirection.T;
		CTSphereCoords rot = rig.getRot();
		boolean unturned = rot == null
				|| (rot.getLat() == 0 && rot.getLon() == 0 && rot.getRev() == 0);
		return !threePt || !top || !unturned;
	}

	/** Lights alone, and no material or the material {@code none}. */
	static boolean noMaterial(RPr rPr) {
		// rPr must be non-null; the reader calls this only for runs already found to have a 3-D
		// shape.
		CTProps3D p = rPr.getProps3D();
		return lightsAlone(rPr.getScene3D(), p)
				&& (p == null || p.getPrstMaterial() == STPresetMaterialType.NONE);
	}

	/**
	 * The run's 3-D shape: its own when it draws something, a flat one when
	 * the lights stand alone, else null.
	 */
	static CTShape3D shape3d(RPr rPr) {
		// When the properties draw something, the run's own converted shape is returned. When only
		// the lights differ from the default, a flat shape is built so the lighting still has a
		// surface to fall on.
		if (rPr == null)
			return null;
		CTProps3D p = rPr.getProps3D();
		if (p != null && !drawsNothing(p))
			return TextEffects.shape3d(p);
		if (!lightsAlone(rPr.getScene3D(), p))
			return null;
		// The lights alone: a shape with no contour and no depth.
		CTShape3D flat = p == null ? new CTShape3D() : TextEffects.shape3d(p);
		if (flat == null)
			return null;
		// Zeroing the contour and extrusion, and clearing the contour colour, keeps only the
		// material and lighting of the source properties.
		flat.setContourW(0L);
		flat.setExtrusionH(0L);
		flat.setContourClr(null);
		return flat;
	}

	private static String read(List<Object> content, WordprocessingMLPackage pkg, List<Paragraph> out) {
		// A new Reader is built for each call, so theme, resolver and settings are fetched again;
		// its constructor may throw.
		Reader r = new Reader(pkg);
		return r.blocks(content, out);
	}

	/** One run's properties read the way the WordArt reader reads them, or null when they can't be read. */
	public static Run bodyRun(WordprocessingMLPackage pkg, RPr rPr) {
		try {
			return new Reader(pkg).run(rPr, "");
		} catch (RuntimeException e) {
			log.warn("A run's text effects couldn't be read: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Whether the run carries a {@code w14} effect that draws something: a
	 * glow, a shadow, a reflection, a 3-D shape, lights alone, a filled text
	 * outline, or a no-fill, gradient or translucent text fill.
	 */
	public static boolean hasBodyEffect(RPr rPr) {
		// Stricter than Run.hasEffect: each effect must actually draw. So a glow needs a radius
		// above 0, and a solid text fill counts only when it has alpha. An outline needs a solid
		// or gradient fill and no noFill. A noFill or gradient text fill always counts.
		if (rPr == null)
			return false;
		if (rPr.getGlow() != null && rPr.getGlow().getRad() != null && rPr.getGlow().getRad() > 0)
			return true;
		if (rPr.getShadow14() != null && !drawsNothing(rPr.getShadow14()))
			return true;
		if (rPr.getReflection() != null && !drawsNothing(rPr.getReflection()))
			return true;
		if (rPr.getProps3D() != null && !drawsNothing(rPr.getProps3D()))
			return true;
		if (lightsAlone(rPr.getScene3D(), rPr.getProps3D()))
			return true;
		if (rPr.getTextOutline() != null) {
			org.docx4j.w14.CTTextOutlineEffect o = rPr.getTextOutline();
			if (o.getNoFill() == null && (o.getSolidFill() != null || o.getGradFill() != null))
				return true;
		}
		org.docx4j.w14.CTFillTextEffect f = rPr.getTextFill();
		if (f != null) {
			if (f.getNoFill() != null || f.getGradFill() != null)
				return true;
			Object dml = TextEffects.fill(f);
			if (dml instanceof CTSolidColorFillProperties && TextEffects.hasAlpha((CTSolidColorFillProperties) dml))
				return true;
		}
		return false;
	}

	/** An inner shadow with no blur and no distance draws nothing. */
	public static boolean drawsNothing(CTShadow s) {
		// Only an inner shadow can draw nothing; any other shadow always counts as drawing.
		// Example: inner with blurRad absent and dist 0 draws nothing.
		return TextEffects.isInner(s)
				&& (s.getBlurRad() == null || s.getBlurRad().longValue() == 0L)
				&& (s.getDist() == null || s.getDist().longValue() == 0L);
	}

	/** A reflection with zero start and end alpha, or zero height, draws nothing. */
	public static boolean drawsNothing(CTReflection r) {
		// Both alphas must be present and 0; a missing start alpha is not clear. Example: stA=0,
		// endA=0 draws nothing, and so does sy=0 alone.
		boolean clear = r.getStA() != null && r.getStA().intValue() == 0
				&& r.getEndA() != null && r.getEndA().intValue() == 0;
		return clear || (r.getSy() != null && r.getSy().intValue() == 0);
	}

	/**
	 * Holds what the whole walk shares, built once in the constructor: the property resolver,
	 * theme colours, theme part and theme font language.
	 */
	private static final class Reader {
		final WordprocessingMLPackage pkg;
		final org.docx4j.model.PropertyResolver resolver;
		final ThemeColors theme;
		/** Theme fonts, for resolving the run's face. */
		final ThemePart themePart;
		final CTLanguage themeFontLang;

		Reader(WordprocessingMLPackage pkg) {
			this.pkg = pkg;
			org.docx4j.model.PropertyResolver pr = null;
			try {
				// Without a resolver no effective properties can be had, so construction fails
				// outright. Callers catch this as a RuntimeException.
				pr = pkg.getMainDocumentPart().getPropertyResolver();
			} catch (Exception e) {
				// Without the resolver the runs can't be read.
				throw new IllegalStateException("no property resolver: " + e.getMessage(), e);
			}
			this.resolver = pr;
			this.theme = ThemeColors.of(pkg);
			this.themePart = pkg.getMainDocumentPart().getThemePart();
			// Settings that are absent or unreadable leave the theme font language null, and face
			// resolution goes on without it.
			CTLanguage lang = null;
			try {
				if (pkg.getMainDocumentPart().getDocumentSettingsPart() != null)
					lang = pkg.getMainDocumentPart().getDocumentSettingsPart().getContents().getThemeFontLang();
			} catch (Exception e) {
				// unreadable settings: no theme font language
			}
			this.themeFontLang = lang;
		}

		/** @return the name of an element we could not read, or null when all content was understood. */
		String blocks(List<Object> content, List<Paragraph> out) {
			for (Object o : content) {
				Object v = o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
				if (v instanceof P) {
					String bad = paragraph((P) v, out);
					if (bad != null)
						return bad;
				} else if (v instanceof SdtBlock) {
					SdtBlock sdt = (SdtBlock) v;
					if (sdt.getSdtContent() != null) {
						String bad = blocks(sdt.getSdtContent().getContent(), out);
						if (bad != null)
							return bad;
					}
				} else if (!ignored(v))
					return name(v);
			}
			return null;
		}

		String paragraph(P p, List<Paragraph> out) {
			Paragraph para = new Paragraph();
			PPr pPr;
			try {
				// Falls back to the direct properties when style resolution fails, so alignment
				// and spacing still come from what the paragraph states itself.
				pPr = resolver.getEffectivePPr(p.getPPr());
			} catch (Exception e) {
				pPr = p.getPPr();
			}
			if (pPr != null) {
				org.docx4j.wml.Jc jc = pPr.getJc();
				if (jc != null && jc.getVal() != null)
					switch (jc.getVal()) {
						case CENTER:
							para.align = "center";
							break;
						case RIGHT:
						case END:
							para.align = "right";
							break;
						case BOTH:
						case LOW_KASHIDA:
						case MEDIUM_KASHIDA:
						case HIGH_KASHIDA:
						case THAI_DISTRIBUTE:
							para.align = "both";
							break;
						case DISTRIBUTE:
							para.align = "distribute";
							break;
						default:
							para.align = "left";
					}
				org.docx4j.wml.PPrBase.Ind ind = pPr.getInd();
				if (ind != null) {
					// The left/right attributes win over start/end; absent values give 0.
					para.indLeft = twips(ind.getLeft() != null ? ind.getLeft() : ind.getStart());
					para.indRight = twips(ind.getRight() != null ? ind.getRight() : ind.getEnd());
					// Hanging wins over firstLine and is stored negative: hanging=360 twips gives
					// indFirst -18 points.
					if (ind.getHanging() != null)
						para.indFirst = -twips(ind.getHanging());
					else if (ind.getFirstLine() != null)
						para.indFirst = twips(ind.getFirstLine());
				}
				org.docx4j.wml.PPrBase.Spacing sp = pPr.getSpacing();
				if (sp != null) {
					para.spaceBefore = twips(sp.getBefore());
					para.spaceAfter = twips(sp.getAfter());
					if (sp.getLine() != null) {
						String rule = sp.getLineRule() == null ? "auto" : sp.getLineRule().value();
						para.lineRule = rule;
						// Example: line=480 auto stays 480 (double spacing); line=280 exact
						// becomes 14 points.
						para.line = "auto".equals(rule) ? sp.getLine().doubleValue() : sp.getLine().doubleValue() / 20.0;
					}
				}
			}
			String bad = inline(p.getContent(), p.getPPr(), para);
			if (bad != null)
				return bad;
			// An empty paragraph still takes a line, in the size its mark gives it.
			if (para.runs.isEmpty()) {
				RPr markRPr;
				try {
					markRPr = resolver.getEffectiveRPr(org.docx4j.model.styles.StyleUtil.apply(p.getPPr() == null ? null : p.getPPr().getRPr(), new RPr()), p.getPPr());
				} catch (Exception e) {
					markRPr = null;
				}
				Run mark = new Run();
				mark.mark = true;
				mark.text = "";
				mark.rPr = markRPr;
				mark.size = size(markRPr);
				mark.face = face(markRPr);
				metrics(mark);
				para.runs.add(mark);
			}
			out.add(para);
			return null;
		}

		/** @return the name of an element we could not read, or null. */
		String inline(List<Object> content, PPr pPr, Paragraph para) {
			for (Object o : content) {
				Object v = o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
				String bad = null;
				if (v instanceof R)
					bad = run((R) v, pPr, para);
				else if (v instanceof P.Hyperlink)
					bad = inline(((P.Hyperlink) v).getContent(), pPr, para);
				else if (v instanceof SdtRun) {
					SdtRun sdt = (SdtRun) v;
					if (sdt.getSdtContent() != null)
						bad = inline(sdt.getSdtContent().getContent(), pPr, para);
				} else if (v instanceof RunIns)
					bad = inline(((RunIns) v).getCustomXmlOrSmartTagOrSdt(), pPr, para);
				else if (v instanceof CTSmartTagRun)
					bad = inline(((CTSmartTagRun) v).getContent(), pPr, para);
				else if (v instanceof CTSimpleField)
					bad = inline(((CTSimpleField) v).getContent(), pPr, para);
				else if (v instanceof RunDel)
					; // deleted text is not drawn
				else if (!ignored(v))
					bad = name(v);
				if (bad != null)
					return bad;
			}
			return null;
		}

		/**
		 * Reads one run into the paragraph.
		 *
		 * @return the name of an element we could not read, or null.
		 */
		String run(R r, PPr pPr, Paragraph para) {
			RPr rPr;
			try {
				rPr = resolver.getEffectiveRPr(r.getRPr(), pPr);
			} catch (Exception e) {
				rPr = r.getRPr();
			}
			// Hidden text adds no run and is not an error.
			if (rPr != null && isOn(rPr.getVanish()))
				return null; // hidden text is not drawn
			StringBuilder text = new StringBuilder();
			for (Object o : r.getContent()) {
				// For a wrapped Text only the w:t element name is kept; Text under any other
				// element name is dropped. A bare Text with no wrapper is kept.
				String element = o instanceof JAXBElement ? ((JAXBElement<?>) o).getName().getLocalPart() : null;
				Object v = o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
				if (v instanceof org.docx4j.wml.Text) {
					String t = ((org.docx4j.wml.Text) v).getValue();
					if (t != null && (element == null || "t".equals(element)))
						text.append(t);
				} else if (v instanceof Br || v instanceof R.Cr) {
					// A break turns the line mid-paragraph.
					flush(text, rPr, para);
					Run brk = new Run();
					brk.lineBreak = true;
					brk.text = "";
					brk.rPr = rPr;
					brk.size = size(rPr);
					brk.face = face(rPr);
					metrics(brk);
					para.runs.add(brk);
				} else if (v instanceof R.Tab || v instanceof R.Ptab)
					// A tab is drawn as a space.
					text.append(' ');
				else if (v instanceof R.NoBreakHyphen)
					text.append('‑');
				else if (v instanceof R.SoftHyphen || v instanceof R.LastRenderedPageBreak
						|| v instanceof FldChar
						|| v instanceof R.CommentReference || v instanceof DelText || ignored(v))
					;
				else
					return name(v);
			}
			flush(text, rPr, para);
			return null;
		}

		void flush(StringBuilder text, RPr rPr, Paragraph para) {
			// Empty text makes no run, so a run holding only skipped content adds nothing to the
			// paragraph.
			if (text.length() == 0)
				return;
			Run run = run(rPr, text.toString());
			text.setLength(0);
			para.runs.add(run);
		}

		/**
		 * Face and size must be set before metrics and decorations. The metrics lookup uses the
		 * face, and decorations reads and then scales the size.
		 */
		Run run(RPr rPr, String text) {
			Run run = new Run();
			run.rPr = rPr;
			// caps upper-cases the text here
			run.caps = rPr != null && isOn(rPr.getCaps());
			// Locale.ROOT keeps the upper-casing the same whatever the JVM's default locale.
			run.text = run.caps ? text.toUpperCase(Locale.ROOT) : text;
			run.face = face(rPr);
			run.size = size(rPr);
			metrics(run);
			run.bold = rPr != null && isOn(rPr.getB());
			run.italic = rPr != null && isOn(rPr.getI());
			run.smallCaps = rPr != null && isOn(rPr.getSmallCaps());
			// w:spacing is in twentieths of a point: 40 gives 2 points, and -20 gives -1.
			run.spacing = rPr != null && rPr.getSpacing() != null && rPr.getSpacing().getVal() != null
					? rPr.getSpacing().getVal().doubleValue() / 20.0 : 0;
			// The kern threshold is in half-points, so size is doubled to compare: a 12-point run
			// (24) with kern 16 is kerned, and with kern 28 it is not.
			run.kerned = rPr != null && rPr.getKern() != null && rPr.getKern().getVal() != null
					&& run.size * 2 >= rPr.getKern().getVal().doubleValue();
			ResolvedColor col = null;
			if (rPr != null && rPr.getColor() != null) {
				org.docx4j.wml.Color col2 = rPr.getColor();
				col = WordColors.resolve(col2.getVal(), col2.getThemeColor(), col2.getThemeTint(), col2.getThemeShade(), theme);
			}
			run.colour = col == null ? ResolvedColor.BLACK : col;
			if (rPr != null) {
				if (rPr.getTextFill() != null) {
					run.textFill = true;
					run.fill = TextEffects.fill(rPr.getTextFill());
					// a translucent solid fill is drawn as paths
					run.alpha = run.fill instanceof CTSolidColorFillProperties
							&& TextEffects.hasAlpha((CTSolidColorFillProperties) run.fill);
				}
				if (rPr.getTextOutline() != null)
					run.outline = TextEffects.line(rPr.getTextOutline());
				run.shadow = rPr.getShadow14() != null;
				run.glow = rPr.getGlow() != null;
				run.reflection = rPr.getReflection() != null;
				// The effect list is read only when one of the three flags is set; a null result
				// is reported by of as EFFECT.
				if (run.hasEffect())
					run.effects = TextEffects.effects(rPr);
				run.shape3d = shape3d(rPr);
				run.threeD = run.shape3d != null;
				run.noMaterial = run.threeD && noMaterial(rPr);
				if (run.threeD)
					run.scene3d = TextEffects.scene3d(rPr.getScene3D());
				if (rPr.getLang() != null)
					run.lang = rPr.getLang().getVal();
				decorations(run, rPr);
			}
			return run;
		}

		/** Underline, strike, highlight, shading and vertical position of the run. */
		void decorations(Run run, RPr rPr) {
			// An underline of none is treated as no underline, and its colour is not read.
			if (rPr.getU() != null && rPr.getU().getVal() != null && rPr.getU().getVal() != UnderlineEnumeration.NONE) {
				run.underline = rPr.getU().getVal();
				run.underlineColour = WordColors.of(rPr.getU(), theme);
			}
			run.strike = isOn(rPr.getStrike());
			run.doubleStrike = isOn(rPr.getDstrike());
			// A highlight of none leaves highlight null.
			if (rPr.getHighlight() != null && rPr.getHighlight().getVal() != null && !"none".equals(rPr.getHighlight().getVal()))
				run.highlight = ResolvedColor.ofHex(rPr.getHighlight().getHexVal());
			if (rPr.getShd() != null)
				run.shading = WordColors.fill(rPr.getShd(), theme);
			if (rPr.getVertAlign() != null && rPr.getVertAlign().getVal() != null) {
				STVerticalAlignRun va = rPr.getVertAlign().getVal();
				boolean sup = va == STVerticalAlignRun.SUPERSCRIPT;
				if (sup || va == STVerticalAlignRun.SUBSCRIPT) {
					// 65% of the size, the baseline moved by a fixed fraction of the full size.
					run.rise = run.size * (sup ? 0.36 : -0.16);
					run.size *= 0.65;
				}
			}
		}

		/**
		 * The Win line metrics of the run's face; where none can be had, the
		 * defaults stand.
		 */
		void metrics(Run run) {
			// Any failure, including a face the font mapper doesn't know, is only logged at debug
			// level. The run keeps the defaults of 0.8, 0.2, 1.2 and zero leading.
			try {
				org.docx4j.fonts.PhysicalFont pf = pkg.getFontMapper() == null ? null : pkg.getFontMapper().get(run.face);
				org.docx4j.fonts.WordLineMetrics.Metrics m = org.docx4j.fonts.WordLineMetrics.get(run.face, pf);
				run.ascent = m.winAscent;
				run.descent = m.winDescent;
				run.single = m.lineHeightFactor();
				// An East Asian face gets no external leading.
				run.leading = m.eastAsian ? 0 : m.externalLeading;
			} catch (RuntimeException e) {
				log.debug("No line metrics for " + run.face + ": " + e.getMessage());
			}
		}

		/** The Latin face of the run, else Times New Roman. */
		String face(RPr rPr) {
			// The theme part and theme font language let theme font references in rFonts resolve
			// to a face name.
			try {
				return latinFace(rPr == null ? null : rPr.getRFonts(), themePart, themeFontLang);
			} catch (RuntimeException e) {
				return "Times New Roman";
			}
		}

		/** rFonts' ascii face, else its ascii theme font from the theme part, else Times New Roman. */
		private static String latinFace(org.docx4j.wml.RFonts f, ThemePart themePart, CTLanguage lang) {
			if (f != null && f.getAscii() != null) return f.getAscii();
			if (f != null && f.getAsciiTheme() != null && themePart != null) {
				try {
					String face = themePart.getFont(f.getAsciiTheme(), lang);
					if (face != null) return face;
				} catch (org.docx4j.openpackaging.exceptions.Docx4JException e) {
					// an unreadable theme gives the default face
				}
			}
			return "Times New Roman";
		}
	}

	/** Markup with nothing of its own to draw: bookmarks, comment anchors, proofing. */
	private static boolean ignored(Object v) {
		// Shared by the block, inline and run walks: these elements are passed over silently
		// rather than stopping the read.
		return v instanceof CTBookmark
				|| v instanceof CTMarkupRange
				|| v instanceof ProofErr
				|| v instanceof CommentRangeStart
				|| v instanceof CommentRangeEnd
				|| v instanceof RangePermissionStart
				|| v instanceof CTPerm
				|| v instanceof CTMarkup
				|| v instanceof CTTrackChange
				|| v instanceof R.LastRenderedPageBreak
				|| v instanceof CTRel;
	}

	private static String name(Object v) {
		// The class's simple name is what of puts in its report when content can't be read.
		return v == null ? "nothing" : v.getClass().getSimpleName();
	}

	private static double size(RPr rPr) {
		// w:sz is in half-points: 24 gives 12 points; an absent size gives 10.
		return rPr == null || rPr.getSz() == null || rPr.getSz().getVal() == null ? 10
				: rPr.getSz().getVal().doubleValue() / 2.0;
	}

	private static double twips(java.math.BigInteger v) {
		// Twentieths of a point: 720 twips gives 36 points; absent gives 0.
		return v == null ? 0 : v.doubleValue() / 20.0;
	}

	private static boolean isOn(org.docx4j.wml.BooleanDefaultTrue b) {
		// An absent element is off; a present one follows isVal, which for this type counts an
		// element with no w:val as on.
		return b != null && b.isVal();
	}
}
