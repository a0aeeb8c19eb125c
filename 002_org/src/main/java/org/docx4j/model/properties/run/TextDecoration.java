/*
 * Builds the text-decoration output for a run from its underline (u), strike and double strike,
 * and writes those three back to WordprocessingML or DrawingML run properties. The constructor
 * stores the three values unchanged. lines() decides which lines are actually drawn, and
 * getCssProperty and setXslFO both start from it: CSS adds the underline style, weight and colour,
 * while FO adds the keywords none and no-underline when something is stated off. A strike stated
 * false is kept apart from an absent one, so an explicit off can still produce output.
 */
package org.docx4j.model.properties.run;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.dml.CTTextCharacterProperties;
import org.docx4j.dml.STTextStrikeType;
import org.docx4j.dml.STTextUnderlineType;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.WordColors;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.RPr;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;
import org.w3c.dom.Element;

/**
 * "text-decoration" CSS / FO property
 *
 * the u element gives an underline, strike a line-through
 * and dstrike a double line-through
 */
public class TextDecoration extends AbstractRunProperty {

	/** The theme that colours resolve against (docx4j's run properties carry none); null gives no theme colours. */
	private org.docx4j.model.color.ThemeColors themeColors;

	public void setThemeColors(org.docx4j.model.color.ThemeColors themeColors) {
		this.themeColors = themeColors;
	}

	protected org.docx4j.model.color.ThemeColors getThemeColors() {
		return themeColors;
	}

	public static final String CSS_NAME = "text-decoration";
	public static final String FO_NAME = "text-decoration";

	/** The strike flags keep their on / off / unset state, so a stated 'off'
	 *  can override an inherited line. The underline is held as a {@link U}
	 *  directly, so its style and colour carry through to CSS and FO. */
	private final U u;
	private final BooleanDefaultTrue strike;
	private final BooleanDefaultTrue dstrike;

	/** whether any decoration is stated at all */
	public static boolean stated(U u, BooleanDefaultTrue strike, BooleanDefaultTrue dstrike) {
		// This is true even when every stated value is off, such as a u of NONE or a strike with
		// val false, since such a value can still produce an override.
		return u != null || strike != null || dstrike != null;
	}

	public TextDecoration( U u, BooleanDefaultTrue strike, BooleanDefaultTrue dstrike) {
		this.u = u;
		this.strike = strike;
		this.dstrike = dstrike;
		// Only the underline is registered as the property's object; strike and dstrike are kept
		// only in the fields.
		setObject(u);
	}

	@Override
	public String getCssName() {
		return CSS_NAME;
	}

	/** an underline is drawn when one is stated with a value other than 'none' */
	private boolean underlined() {
		return u != null && u.getVal() != null && u.getVal() != UnderlineEnumeration.NONE;
	}

	private boolean struck() {
		// A double strike also counts as struck, so lines() adds a single 'line-through' for it
		// and getCssProperty marks it double afterwards.
		return (strike != null && strike.isVal()) || doubleStruck();
	}

	private boolean doubleStruck() {
		return dstrike != null && dstrike.isVal();
	}

	/** a line stated off by the toggle, so a span can undo an inherited one */
	private boolean strikeStatedOff() {
		// Either flag stated false counts, even if the other is true. Both outputs consult this
		// only when no line is drawn, so strike off with dstrike on still draws a line.
		return (strike != null && !strike.isVal()) || (dstrike != null && !dstrike.isVal());
	}

	/** The drawn lines: underline then line-through, each once. Double strike
	 *  reuses 'line-through'. */
	private List<String> lines() {
		List<String> lines = new ArrayList<>();
		if (underlined()) {
			lines.add("underline");
		}
		if (struck()) {
			lines.add("line-through");
		}
		return lines;
	}

	/** The 'text-decoration-style' for an underline drawing, or null for a plain
	 *  (and browser-default) 'solid'. */
	static String cssStyle(UnderlineEnumeration val) {
		// val must not be null, since a switch on a null enum throws NullPointerException;
		// getCssProperty calls this only after underlined() has ruled null out.
		switch (val) {
		case DOUBLE:
			return "double";
		case DOTTED:
		case DOTTED_HEAVY:
			return "dotted";
		case DASH:
		case DASHED_HEAVY:
		case DASH_LONG:
		case DASH_LONG_HEAVY:
		case DOT_DASH:
		case DASH_DOT_HEAVY:
		case DOT_DOT_DASH:
		case DASH_DOT_DOT_HEAVY:
			return "dashed";
		case WAVE:
		case WAVY_HEAVY:
		case WAVY_DOUBLE:
			return "wavy";
		default:
			return null; // single, words, thick, etc. - plain solid underline
		}
	}

	/** A 'heavy' weight has no CSS drawing style, so it is approximated with a
	 *  thicker 'text-decoration-thickness'. */
	static boolean heavy(UnderlineEnumeration val) {
		switch (val) {
		case DOTTED_HEAVY:
		case DASHED_HEAVY:
		case DASH_LONG_HEAVY:
		case DASH_DOT_HEAVY:
		case DASH_DOT_DOT_HEAVY:
		case WAVY_HEAVY:
		// THICK has no dash pattern, so cssStyle leaves it solid and only the extra thickness
		// marks it.
		case THICK:
			return true;
		default:
			return false;
		}
	}

	/** the resolved colour of the underline, or null when following current colour */
	private String underlineColour() {
		ResolvedColor c = u == null ? null : WordColors.of(u, getThemeColors());
		return c == null ? null : "#" + c.toHex();
	}

	@Override
	public String getCssProperty() {

		List<String> lines = lines();
		if (lines.isEmpty()) {
			// no drawn line: a strike stated off still overrides an inherited
			// one, and the colour of an underline stated without a value is kept.
			StringBuilder css = new StringBuilder();
			if (strikeStatedOff()) {
				css.append(composeCss("text-decoration-line", "none"));
			}
			if (u != null && u.getVal() == null && underlineColour() != null) {
				css.append(composeCss("text-decoration-color", underlineColour()));
			}
			// A u stated NONE with no strike stated lands here with nothing to write, so the CSS
			// is empty, while FO still writes no-underline for it.
			return css.length() == 0 ? "" : css.toString();
		}

		// 'text-decoration-line' *replaces* (rather than adds to) whatever a parent
		// already set, so stating it is also how a span or run undoes an inherited
		// strike or underline.
		StringBuilder css = new StringBuilder(composeCss("text-decoration-line", String.join(" ", lines)));
		// When both lines are drawn, the style, thickness and colour below describe the underline.
		// A double strike then shows only as a plain line-through, because one
		// text-decoration-style applies to all lines.
		if (underlined()) {
			String style = cssStyle(u.getVal());
			if (style != null) {
				css.append(composeCss("text-decoration-style", style));
			}
			if (heavy(u.getVal())) {
				css.append(composeCss("text-decoration-thickness", "0.15em"));
			}
			if (underlineColour() != null) {
				css.append(composeCss("text-decoration-color", underlineColour()));
			}
			// draw the underline through descenders (g, y, ...) rather than
			// letting the browser skip them
			css.append(composeCss("text-decoration-skip-ink", "none"));
		} else if (doubleStruck()) {
			// a double strike is drawn as a double line-through
			css.append(composeCss("text-decoration-style", "double"));
		}
		return css.toString();
	}

	@Override
	public void setXslFO(Element foElement) {
		List<String> lines = lines();
		// XSL-FO offers the matching 'no-underline' keyword, kept where any line
		// is present; a wholly-unset run emits no override (renderer default).
		boolean underlineStatedOff = u != null && u.getVal() == UnderlineEnumeration.NONE;
		if (!lines.isEmpty()) {
			if (underlineStatedOff) {
				// lines() builds a fresh list on each call, so adding to it here touches nothing
				// else; u NONE with a strike gives 'line-through no-underline'.
				lines.add("no-underline");
			}
			foElement.setAttribute(FO_NAME, String.join(" ", lines));
		} else if (strikeStatedOff()) {
			// 'none' undoes an inherited line
			foElement.setAttribute(FO_NAME, "none");
		} else if (underlineStatedOff) {
			foElement.setAttribute(FO_NAME, "no-underline");
		}
	}

	@Override
	public void set( RPr rPr) {
		// All three are passed on as held, nulls included.
		rPr.setU(u);
		rPr.setStrike(strike);
		rPr.setDstrike(dstrike);
	}

	@Override
	public void set(CTTextCharacterProperties rPr) {
		if (underlined()) {
			// Every drawn underline style, dashed and wavy included, becomes a single underline
			// here, and its colour is not carried over.
			rPr.setU(STTextUnderlineType.SNG);
		}
		// Double is tested first because struck() is also true for a double strike.
		if (doubleStruck()) {
			rPr.setStrike(STTextStrikeType.DBL_STRIKE);
		} else if (struck()) {
			rPr.setStrike(STTextStrikeType.SNG_STRIKE);
		}
	}

}
