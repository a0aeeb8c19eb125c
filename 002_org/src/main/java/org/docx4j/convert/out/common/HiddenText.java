/*
 * Hidden text (w:vanish) as converters see it: whether they print it, set by the docx4j property
 * docx4j.Convert.Out.HiddenText.print (default false), and whether run properties hide a run once
 * styles, the table style and direct formatting are resolved.
 */
package org.docx4j.convert.out.common;

import org.docx4j.Docx4jProperties;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.table.CellContext;
import org.docx4j.model.table.TableContext;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RPr;

public final class HiddenText {

	public static final String PROPERTY = "docx4j.Convert.Out.HiddenText.print";

	private HiddenText() {
	}

	/** Whether converters print hidden text rather than leave it out. */
	public static boolean isPrinted() {
		return Docx4jProperties.getProperty(PROPERTY, false);
	}

	/** Whether these (effective) run properties hide the text. */
	public static boolean isHidden(RPr rPr) {
		return rPr != null && rPr.getVanish() != null && rPr.getVanish().isVal();
	}

	/** Whether a run with these direct properties in this paragraph (and cell) is hidden. */
	public static boolean isHiddenRun(PropertyResolver resolver, PPr pPr, RPr rPr, CellContext cell) {
		return isHidden(TableContext.effectiveRPr(resolver, rPr, pPr, cell));
	}
}
