/*
 * Converts a run's w14:textFill into CSS and FO, and copies it back to a WordprocessingML run.
 * getCssName and getCssProperty both choose by fill kind: a solid fill is written as color, while
 * no fill and a gradient are written as -webkit-text-fill-color. solidColour is shared by the CSS
 * and FO output. gradient turns a gradient fill into a CSS image, with its stops sorted by
 * position. Colours are resolved against the theme given with setThemeColors.
 */
package org.docx4j.model.properties.run;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.dml.CTGradientFillProperties;
import org.docx4j.dml.CTGradientStop;
import org.docx4j.dml.CTRelativeRect;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTTextCharacterProperties;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.shapes.GradientCurve;
import org.docx4j.model.shapes.TextEffects;
import org.docx4j.w14.CTFillTextEffect;
import org.docx4j.wml.RPr;
import org.w3c.dom.Element;

/**
 * This class implements the w14:textFill of a run: a solid fill is output
 * as the CSS "color" property, a gradient or no fill using CSS
 * -webkit-text-fill-color
 */
public class TextFill extends AbstractRunProperty {

	/** The theme that colours resolve against (docx4j's run properties carry none); null gives no theme colours. */
	private org.docx4j.model.color.ThemeColors themeColors;

	public void setThemeColors(org.docx4j.model.color.ThemeColors themeColors) {
		this.themeColors = themeColors;
	}

	protected org.docx4j.model.color.ThemeColors getThemeColors() {
		return themeColors;
	}

	public static final String CSS_NAME = "color";
	public static final String FO_NAME = "color";
	public static final String CSS_TEXT_FILL = "-webkit-text-fill-color";

	public TextFill(CTFillTextEffect fill) {
		setObject(fill);
	}

	private CTFillTextEffect fill() {
		return (CTFillTextEffect) getObject();
	}

	@Override
	public String getCssName() {
		CTFillTextEffect f = fill();
		if (f == null) {
			return null;
		} else if (f.getSolidFill() != null) {
			return CSS_NAME;
		} else if (f.getGradFill() != null || f.getNoFill() != null) {
			return CSS_TEXT_FILL;
		}
		return null; // other fills: no CSS form, nor FO
	}

	/** the w14:textFill solid colour, resolved to a theme colour if need be,
	 *  or null if not a solid fill */
	public ResolvedColor solidColour() {
		CTFillTextEffect f = fill();
		if (f == null || f.getSolidFill() == null) {
			return null;
		}
		// The instanceof test means a result of any other type gives null rather than a failed
		// cast.
		Object dml = TextEffects.fill(f);
		return dml instanceof CTSolidColorFillProperties
			? DrawingMLColors.resolve(dml, getThemeColors()) : null;
	}

	@Override
	public String getCssProperty() {
		CTFillTextEffect f = fill();
		if (f == null) {
			return "";
		}

		if (f.getSolidFill() != null) {
			ResolvedColor c = solidColour();
			// A solid colour that cannot be resolved writes nothing, though getCssName still
			// reports color.
			return c == null ? "" : composeCss(CSS_NAME, TextEffectCss.css(c));
		}

		if (f.getNoFill() != null) {
			// nothing is drawn inside the outline
			return composeCss(CSS_TEXT_FILL, "transparent");
		}

		if (f.getGradFill() != null) {
			Object dml = TextEffects.fill(f);
			String image = dml instanceof CTGradientFillProperties
				? gradient((CTGradientFillProperties) dml) : null;
			if (image == null) {
				return ""; // no usable gradient
			}
			// paint the gradient *through* the glyphs: the background shows
			// only where the clip allows, and the fill is made see-through
			return composeCss(CSS_TEXT_FILL, "transparent")
				+ composeCss("background-image", image)
				+ composeCss("-webkit-background-clip", "text") // prefixed form for WebKit
				+ composeCss("background-clip", "text");
		}

		// any other fill has no CSS form
		return "";
	}

	/**
	 * The gradient as a CSS {@code linear-gradient()} or
	 * {@code radial-gradient()}, or null when there are no stops or a stop
	 * cannot be reduced to a colour. The stops are sorted by position.
	 */
	String gradient(CTGradientFillProperties g) {
		if (g.getGsLst() == null || g.getGsLst().getGs().isEmpty()) {
			return null;
		}

		// The list is copied before sorting, so the document's own stop list keeps its order.
		List<CTGradientStop> gs = new ArrayList<>(g.getGsLst().getGs());
		// List.sort is stable, so stops that share a position keep their document order.
		gs.sort((a, b) -> Integer.compare(a.getPos(), b.getPos()));

		List<String> stops = new ArrayList<>();
		// A "Curve" gradient eases between exactly two stops. CSS eases
		// nothing, so the eased ramp is baked into a fixed number of stops;
		// the input has only two colours, so nothing is invented.
		if (GradientCurve.applies(g)) {
			// The first two stops after sorting supply the two ends of the eased ramp.
			ResolvedColor a = stopColour(gs.get(0));
			ResolvedColor b = stopColour(gs.get(1));
			if (a == null || b == null) {
				return null;
			}
			int[] argb = GradientCurve.argb(argb(a), argb(b));
			for (int k = 0; k < argb.length; k++) {
				// Stop k is placed at 100·k/STEPS percent, rounded to 2 places.
				stops.add(css(argb[k]) + " "
					+ TextEffectCss.number(100.0 * k / GradientCurve.STEPS, 2) + "%");
			}
		} else {
			for (CTGradientStop s : gs) {
				ResolvedColor c = stopColour(s);
				if (c == null) {
					return null; // cannot be reduced to a colour
				}
				// translucent stops keep their alpha
				stops.add(TextEffectCss.css(c) + " "
					+ TextEffectCss.number(s.getPos() / 1000.0, 3) + "%");
			}
			if (stops.size() == 1) {
				// CSS needs two stops for a gradient.
				stops.add(stops.get(0));
			}
		}
		String list = String.join(", ", stops);

		if (g.getPath() != null) {
			CTRelativeRect r = g.getPath().getFillToRect();
			// the centre of the fill-to rectangle, in percent
			double x = r == null ? 50 : (r.getL() + (100000 - r.getL() - r.getR()) / 2.0) / 1000.0;
			double y = r == null ? 50 : (r.getT() + (100000 - r.getT() - r.getB()) / 2.0) / 1000.0;
			// only a circle path has an exact CSS form; others are drawn as
			// an ellipse
			String shape = g.getPath().getPath() != null
				&& "circle".equals(g.getPath().getPath().value()) ? "circle" : "ellipse";
			// Only a path other than a circle is reported; a circle is taken as exact.
			if (!"circle".equals(shape)) {
				TextEffectCss.report("a path gradient other than a circle, as a radial gradient");
			}
			return "radial-gradient(" + shape + " farthest-corner at "
				+ TextEffectCss.number(x, 3) + "% " + TextEffectCss.number(y, 3) + "%, " + list + ")";
		}

		// Word measures a clockwise angle from the positive x axis, in the
		// screen's y-down; CSS's 0deg points up and turns clockwise. So the
		// same direction is Word's angle plus 90.
		double ang = g.getLin() == null || g.getLin().getAng() == null
			? 0 : g.getLin().getAng().intValue() / 60000.0;
		return "linear-gradient(" + TextEffectCss.number(ang + 90, 3) + "deg, " + list + ")";
	}

	/** one gradient stop's colour, resolved against the theme, translucency
	 *  kept, or null */
	private ResolvedColor stopColour(CTGradientStop s) {
		Object c = s.getSchemeClr() != null ? s.getSchemeClr()
			: s.getSrgbClr() != null ? s.getSrgbClr()
			: s.getPrstClr() != null ? s.getPrstClr()
			: s.getSysClr() != null ? s.getSysClr()
			: s.getHslClr() != null ? s.getHslClr()
			: s.getScrgbClr();
		return DrawingMLColors.resolve(c, getThemeColors());
	}

	/** A resolved colour as a packed ARGB int, alpha rounded to a byte. */
	private static int argb(ResolvedColor c) {
		// Alpha 100000 becomes 255, and 50000 becomes 128 because 127.5 rounds up.
		int a = (int) Math.round(255.0 * c.getAlpha() / 100000.0);
		// Each channel must lie within 0 to 255 for the packing to hold.
		return (a << 24) | (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
	}

	/** A packed ARGB int as CSS: {@code #RRGGBB} when opaque, else {@code rgba()}. */
	private static String css(int argb) {
		// The unsigned shift and the mask recover alpha even when its top bit makes the int
		// negative.
		int a = (argb >>> 24) & 0xFF;
		if (a == 255) {
			return String.format("#%06X", argb & 0xFFFFFF);
		}
		return "rgba(" + ((argb >> 16) & 0xFF) + ", " + ((argb >> 8) & 0xFF)
			+ ", " + (argb & 0xFF) + ", " + TextEffectCss.number(a / 255.0, 3) + ")";
	}

	@Override
	public void setXslFO(Element foElement) {
		// a solid fill sets the FO colour
		ResolvedColor c = solidColour();
		if (c != null) {
			// Only a solid fill reaches FO, and its alpha is dropped.
			foElement.setAttribute(FO_NAME, TextEffectCss.fo(c));
		}
		// gradient / pattern / bitmap: the face has no FO equivalent
	}

	@Override
	public void set(RPr rPr) {
		// The fill object is passed on as held, null included.
		rPr.setTextFill(fill());
	}

	@Override
	public void set(CTTextCharacterProperties rPr) {
		// no DrawingML representation
	}

}
