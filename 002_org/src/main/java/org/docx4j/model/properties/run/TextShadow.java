/*
 * Builds one text-shadow declaration from a run's effect list by combining an outer shadow and a
 * glow, and copies the glow, shadow and reflection back to another run. getCssProperty first
 * reports reflections and inner shadows it cannot draw. It then scales every length by
 * TextEffects.scale for the run's size, writing it in points when the size is known or in em of an
 * assumed 11pt when not. The outer shadow is added first, so CSS paints it above the glow.
 */
package org.docx4j.model.properties.run;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.dml.CTEffectList;
import org.docx4j.dml.CTGlowEffect;
import org.docx4j.dml.CTOuterShadowEffect;
import org.docx4j.dml.CTTextCharacterProperties;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.shapes.TextEffects;
import org.docx4j.model.shapes.WordArtText;
import org.docx4j.wml.RPr;
import org.w3c.dom.Element;

/**
 * "text-shadow" from the outer shadow ({@code a:outerShdw}) and glow
 * ({@code a:glow}) of a run. A reflection or an inner shadow is drawn by
 * nothing here and is reported.
 */
public class TextShadow extends AbstractRunProperty {

	/** The theme that colours resolve against (docx4j's run properties carry none); null gives no theme colours. */
	private org.docx4j.model.color.ThemeColors themeColors;

	public void setThemeColors(org.docx4j.model.color.ThemeColors themeColors) {
		this.themeColors = themeColors;
	}

	protected org.docx4j.model.color.ThemeColors getThemeColors() {
		return themeColors;
	}

	public static final String CSS_NAME = "text-shadow";

	/** the text size in points assumed when the run states none */
	static final double DEFAULT_SIZE = 11.0;

	public TextShadow(RPr rPr) {
		setObject(rPr);
	}

	@Override
	public String getCssName() {
		return CSS_NAME;
	}

	@Override
	public String getCssProperty() {
		RPr rPr = (RPr) getObject();
		CTEffectList fx = TextEffects.effects(rPr);
		if (fx == null) {
			// With no effect list nothing is written, and the reports below are skipped too.
			return "";
		}
		if (rPr.getReflection() != null
			&& !WordArtText.drawsNothing(rPr.getReflection())) {
			TextEffectCss.report("a reflection on body text, not drawn");
		}
		if (rPr.getShadow14() != null && fx.getInnerShdw() != null
			&& !WordArtText.drawsNothing(rPr.getShadow14())) {
			TextEffectCss.report("an inner shadow on body text, not drawn");
		}

		// with a stated size the lengths are written in points, otherwise in
		// em of the assumed size
		boolean known = rPr.getSz() != null && rPr.getSz().getVal() != null
			&& rPr.getSz().getVal().signum() > 0;
		// w:sz counts half-points, so 24 is 12pt.
		double size = known ? rPr.getSz().getVal().doubleValue() / 2 : DEFAULT_SIZE;
		// scale of the effect for this text size
		double s = TextEffects.scale(size);

		// CSS paints the first shadow in the list on top
		List<String> shadows = new ArrayList<>();

		CTOuterShadowEffect sh = fx.getOuterShdw();
		if (sh != null) {
			ResolvedColor c = DrawingMLColors.resolve(
				first(sh.getSrgbClr(), sh.getSchemeClr(), sh.getScrgbClr(),
					sh.getHslClr(), sh.getSysClr(), sh.getPrstClr()),
				getThemeColors());
			if (c != null) {
				// a scale or skew is dropped, the plain offset still drawn
				if (sh.getSx() != 100000
					|| sh.getSy() != 100000
					|| sh.getKx() != 0 || sh.getKy() != 0) {
					TextEffectCss.report("a shadow scaled or skewed, drawn as its plain offset");
				}
				// dist counts 12700 EMU to the point and dir counts 60000 per degree, measured
				// clockwise in y-down space, so cos gives x to the right and sin gives y downward.
				// A dist of 38100 (3pt) at dir 2700000 (45 degrees) with scale 1 gives offsets of
				// 2.121pt each.
				double dist = sh.getDist() / 12700.0 * s;
				double dir = Math.toRadians(sh.getDir() / 60000.0);
				// the blur is drawn at two thirds of the blur radius
				double blur = sh.getBlurRad() / 12700.0 * s * 2 / 3;
				shadows.add(length(dist * Math.cos(dir), known, size) + " "
					+ length(dist * Math.sin(dir), known, size) + " "
					+ length(blur, known, size) + " " + TextEffectCss.css(c));
			}
		}

		CTGlowEffect gl = fx.getGlow();
		// A zero or negative radius is skipped before the colour is resolved.
		if (gl != null && gl.getRad() > 0) {
			ResolvedColor c = DrawingMLColors.resolve(
				first(gl.getSrgbClr(), gl.getSchemeClr(), gl.getScrgbClr(),
					gl.getHslClr(), gl.getSysClr(), gl.getPrstClr()),
				getThemeColors());
			if (c != null) {
				// blur only - no offset
				shadows.add("0 0 " + length(gl.getRad() / 12700.0 * s, known, size)
					+ " " + TextEffectCss.css(c));
			}
		}

		return shadows.isEmpty() ? "" : composeCss(CSS_NAME, String.join(", ", shadows));
	}

	/** a length in points when the text size is known, else in em of the
	 *  assumed size */
	private static String length(double pt, boolean known, double size) {
		// Values under 0.0005 are written as a bare 0, with no unit.
		if (Math.abs(pt) < 0.0005) {
			return "0"; // too small to show
		}
		return known ? TextEffectCss.number(pt, 3) + "pt"
			: TextEffectCss.number(pt / size, 4) + "em";
	}

	/**
	 * The argument order sets the colour precedence used above: sRGB, then scheme, scRGB, HSL,
	 * system and preset.
	 */
	private static Object first(Object... os) {
		for (Object o : os) {
			if (o != null) {
				return o;
			}
		}
		return null;
	}

	@Override
	public void setXslFO(Element foElement) {
		// no FO equivalent
	}

	@Override
	public void set(RPr rPr) {
		RPr from = (RPr) getObject();
		// The three effects are copied as held from the source run, nulls included.
		rPr.setGlow(from.getGlow());
		rPr.setShadow14(from.getShadow14());
		rPr.setReflection(from.getReflection());
	}

	@Override
	public void set(CTTextCharacterProperties rPr) {
	}

}
