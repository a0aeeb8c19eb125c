/*
 * A w:ins or w:del inside a math run (m:r): the change's author and date, and the math run items
 * it holds (m:rPr, m:t and so on) in rest. The element name (ins or del) gives the direction.
 * docx4j's m:r binding has no entry for these elements, so loading never produces one; code that
 * builds them itself can.
 */
package org.docx4j.wml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBElement;

import org.docx4j.math.CTRPR;
import org.docx4j.math.CTText;

public class CTMathRunTrackChange extends CTTrackChange {

	protected List<Object> rest;

	/** The math run items the change holds. */
	public List<Object> getRest() {
		if (rest == null) {
			rest = new ArrayList<Object>();
		}
		return rest;
	}

	/** m:rPr held in a math run change. */
	public static class RPrMath extends JAXBElement<CTRPR> {

		private static final long serialVersionUID = 1L;

		protected static final QName NAME = new QName("http://schemas.openxmlformats.org/officeDocument/2006/math", "rPr");

		public RPrMath(CTRPR value) {
			super(NAME, CTRPR.class, CTMathRunTrackChange.class, value);
		}
	}

	/** m:t held in a math run change. */
	public static class TMath extends JAXBElement<CTText> {

		private static final long serialVersionUID = 1L;

		protected static final QName NAME = new QName("http://schemas.openxmlformats.org/officeDocument/2006/math", "t");

		public TMath(CTText value) {
			super(NAME, CTText.class, CTMathRunTrackChange.class, value);
		}
	}
}
