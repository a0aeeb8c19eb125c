package org.docx4j.model.chart;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chartStyle.CTColorStyle;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chartStyle.CTColorStyleVariation;
import org.docx4j.dml.CTPositiveFixedPercentage;
import org.docx4j.dml.CTSchemeColor;
import org.docx4j.dml.ObjectFactory;
import org.docx4j.dml.STSchemeColorVal;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.ChartColorStylePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.relationships.Relationship;

/**
 * Chart colour styles: the colours a chart's series take automatically, from the chart's colour
 * style part, or from the theme's accents when it has none.
 */
public final class ChartColorStyles {

	private ChartColorStyles() {
	}

	/** The colour style accompanying this chart, or null when it carries none. */
	public static CTColorStyle of(Chart chart) {
		// A chart with no relationships part has no colour style, and the theme fallback applies.
		if (chart == null || chart.getRelationshipsPart() == null) return null;
		for (Relationship r : chart.getRelationshipsPart().getRelationships().getRelationship()) {
			Part p = chart.getRelationshipsPart().getPart(r);
			if (p instanceof ChartColorStylePart) {
				try {
					// Only the first colour style part related to the chart is used; if it can't
					// be read, the result is null, as if there were none.
					return (CTColorStyle) ((ChartColorStylePart) p).getContents();
				} catch (Docx4JException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * The colour of the ith series: the style's colours cycled, each full round taking the next
	 * variation's transforms.
	 *
	 * @param colorStyle the style accompanying the chart
	 * @param i which series
	 * @return the colour, with the variation's transforms applied
	 */
	public static Object automatic(CTColorStyle colorStyle, long i) {
		List<Object> colours = colorStyle.getEGColorChoice();
		int n = colours.size();
		// The colour is copied so the transforms added below don't change the shared style. With 6
		// colours, series 7 takes colour 1 and variation 1.
		Object colour = XmlUtils.deepCopy(XmlUtils.unwrap(colours.get((int) (i % n))));
		List<CTColorStyleVariation> variations = colorStyle.getVariation();
		if (!variations.isEmpty()) {
			CTColorStyleVariation variation = variations.get((int) ((i / n) % variations.size()));
			// Transforms are found by reflection, because the colour choice can be any of several
			// DrawingML colour types; a type without them gets no variation.
			List<JAXBElement<?>> transforms = (List) ChartSeries.get(colour, "getEGColorTransform");
			if (transforms != null) {
				for (JAXBElement<?> transform : variation.getEGColorTransform()) {
					Object val = transform.getValue() != null
						? XmlUtils.deepCopy(transform.getValue()) : transform.getValue();
					transforms.add(new JAXBElement(
						transform.getName(), transform.getDeclaredType(), val));
				}
			}
		}
		return colour;
	}

	/**
	 * A colour for one of many accents in the fallback: the accents cycled, moving into shades (both
	 * darker and lighter) of each as their number outgrows the accent palette.
	 *
	 * @param i which accent
	 * @param n how many accents
	 */
	public static Object automatic(long i, int n) {
		ObjectFactory factory = new ObjectFactory();
		CTSchemeColor colour = new CTSchemeColor();
		// Series cycle through accent1 to accent6.
		colour.setVal(STSchemeColorVal.fromValue("accent" + ((i % 6) + 1)));
		long cycle = i / 6;
		long cycles = (Math.max(0, n) + 5) / 6;
		// The tint spreads the rounds of accents evenly between shade and tint. With 12 series
		// (cycles 2), round 0 gives 140/3-70 = -24, a 76% shade, and round 1 gives 93-70 = 23, a
		// 77% tint.
		long tint = Math.min(70L, (140L * (cycle + 1)) / (cycles + 1) - 70L);
		if (tint != 0) {
			CTPositiveFixedPercentage percent = new CTPositiveFixedPercentage();
			// the share of the colour kept, in thousandths of a percent
			percent.setVal((int) (100 - Math.abs(tint)) * 1000);
			colour.getEGColorTransform().add(tint < 0
				? factory.createCTSchemeColorShade(percent)
				: factory.createCTSchemeColorTint(percent));
		}
		return colour;
	}
}
