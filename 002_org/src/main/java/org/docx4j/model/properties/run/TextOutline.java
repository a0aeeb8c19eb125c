/*
 * Turns a run's w14:textOutline into a single -webkit-text-stroke declaration and copies the
 * outline back to a WordprocessingML run. The line properties are read through TextEffects.line,
 * and only a solid colour that resolves is drawn. Compound, dashed, gradient and pattern outlines
 * are reported through TextEffectCss.report; the compound and dashed ones are still drawn as a
 * plain solid line. FO and DrawingML get nothing.
 */
package org.docx4j.model.properties.run;

import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTTextCharacterProperties;
import org.docx4j.dml.STCompoundLine;
import org.docx4j.dml.STPresetLineDashVal;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.shapes.TextEffects;
import org.docx4j.w14.CTTextOutlineEffect;
import org.docx4j.wml.RPr;
import org.w3c.dom.Element;

/**
 * This class implements the "-webkit-text-stroke" CSS property,
 * as read / written by the w14:textOutline element
 *
 */
public class TextOutline extends AbstractRunProperty {

	/** The theme that colours resolve against (docx4j's run properties carry none); null gives no theme colours. */
	private org.docx4j.model.color.ThemeColors themeColors;

	public void setThemeColors(org.docx4j.model.color.ThemeColors themeColors) {
		this.themeColors = themeColors;
	}

	protected org.docx4j.model.color.ThemeColors getThemeColors() {
		return themeColors;
	}

	public static final String CSS_NAME = "-webkit-text-stroke";

	/** the thinnest outline drawn, in points */
	static final double HAIRLINE = 0.25;

	public TextOutline(CTTextOutlineEffect outline) {
		setObject(outline);
	}

	@Override
	public String getCssName() {
		return CSS_NAME;
	}

	@Override
	public String getCssProperty() {
		CTTextOutlineEffect o = (CTTextOutlineEffect) getObject();
		CTLineProperties ln = TextEffects.line(o);

		if (ln == null || ln.getNoFill() != null) {
			// no outline
			return "";
		}
		if (ln.getSolidFill() == null) {
			// a gradient or pattern paint: a CSS text-stroke is a single
			// colour - not drawn
			if (ln.getGradFill() != null || ln.getPattFill() != null) {
				TextEffectCss.report("a gradient or pattern text outline, not drawn");
			}
			// A line with no fill element at all also ends here, drawing nothing and reporting
			// nothing.
			return "";
		}
		ResolvedColor c = DrawingMLColors.resolve(ln.getSolidFill(), getThemeColors());
		if (c == null) {
			return "";
		}

		// -webkit-text-stroke is drawn as a single solid line
		if (ln.getCmpd() != null && ln.getCmpd() != STCompoundLine.SNG) {
			TextEffectCss.report("a compound text outline, drawn as a single line");
		}
		if (ln.getPrstDash() != null && ln.getPrstDash().getVal() != null
			&& ln.getPrstDash().getVal() != STPresetLineDashVal.SOLID) {
			TextEffectCss.report("a dashed text outline, drawn solid");
		}

		// a missing or thinner width is drawn as a hairline
		double w = ln.getW() == null ? 0 : ln.getW().intValue() / 12700.0;
		return composeCss(CSS_NAME, TextEffectCss.number(Math.max(w, HAIRLINE), 3)
			+ "pt " + TextEffectCss.css(c));
	}

	@Override
	public void setXslFO(Element foElement) {
		// no FO equivalent
	}

	@Override
	public void set(RPr rPr) {
		rPr.setTextOutline((CTTextOutlineEffect) getObject());
	}

	@Override
	public void set(CTTextCharacterProperties rPr) {
	}

}
