/*
 * Rewrites check box form fields in each paragraph as a simple FORMCHECKBOX field whose
 * instruction holds the box size, its state and its colour. process gets a property resolver if it
 * can and visits every paragraph in the package. replaceCheckBoxes finds each run holding a field
 * begin with check box ffData, locates the matching end run in the same paragraph, and replaces
 * the runs in that span with one simple field. simpleField builds the instruction from the box
 * settings and the effective run properties, and gives its single run a copy of the begin run's
 * properties.
 */
package org.docx4j.convert.out.common.preprocess;

import java.math.BigInteger;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.jaxb.McMode;
import org.docx4j.jaxb.McTraversal;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.table.TableContext;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.utils.TraversalUtilVisitor;
import org.docx4j.wml.CTFFCheckBox;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 	Replace each complex FORMCHECKBOX field (check box form field) with a
 * 	simple field whose instruction carries the box size in half-points,
 * 	its state (1 or 0) and its colour.
 * 
 *  Hidden check boxes, and fields without an end, are left unchanged.
 *
 */
public class FormCheckBoxes {
    private static Logger log = LoggerFactory.getLogger(FormCheckBoxes.class);

    public static final String FIELD = "FORMCHECKBOX";

	/**
	 * Main entry method
	 */
	public static void process(WordprocessingMLPackage wmlPackage) {

		PropertyResolver resolver = null;

		try {
			resolver = wmlPackage.getMainDocumentPart().getPropertyResolver();
		} catch (Exception e) {
			log.warn("No property resolver; direct run properties only: " + e.getMessage());
		}

		// Copied to a final local so the anonymous visitor can capture it.
		final PropertyResolver propertyResolver = resolver;

		try {
			McTraversal.visit(wmlPackage, false, new TraversalUtilVisitor<org.docx4j.wml.P>() {
				@Override
				public void apply(org.docx4j.wml.P element) {
					replaceCheckBoxes(element, propertyResolver);
				}
			}, McMode.ALL);
		} catch (RuntimeException e) {
			log.warn("Check boxes not drawn: " + e.getMessage(), e);
		}
	}

	static void replaceCheckBoxes(org.docx4j.wml.P paragraph, PropertyResolver resolver) {
		List<Object> content = paragraph.getContent();
		if (content == null) {
			return;
		}

		normaliseFieldRuns(content);

		for (int i = 0; i < content.size(); i++) {
			Object item = XmlUtils.unwrap(content.get(i));
			if (!(item instanceof R)) {
				continue;
			}
			R begin = (R) item;
			CTFFCheckBox box = checkBoxOf(begin);
			if (box == null) {
				continue;
			}
			// Only this paragraph's content is searched, so a field whose end lies in a later
			// paragraph counts as unclosed and is left alone.
			int end = endOf(content, i);
			if (end < 0) {
				continue; // malformed - leave unchanged
			}

			RPr effective = effectiveRPr(begin, paragraph, resolver);
			// When the resolver works, vanish may also come from a style, not only from the run
			// itself.
			if (isOn(effective == null ? null : effective.getVanish())) {
				continue; // leave hidden check boxes unchanged
			}

			CTSimpleField field = simpleField(begin, box, effective);

			// Remove the original runs (descending)
			for (int j = end; j >= i; j--) {
				if (XmlUtils.unwrap(content.get(j)) instanceof R) {
					content.remove(j);
				}
			}
			// The loop then moves on to i+1, past the new field, and continues scanning for
			// further check boxes.
			content.add(i, Context.getWmlObjectFactory().createPFldSimple(field));
		}
	}
	
	private static CTSimpleField simpleField(R begin, CTFFCheckBox box, RPr effective) {

		// An explicit checked value wins; otherwise the default decides, and with neither present
		// the box is unchecked.
		boolean checked = (box.getChecked() != null) ? isOn(box.getChecked()) : isOn(box.getDefault());

		CTSimpleField field = Context.getWmlObjectFactory().createCTSimpleField();

		long halfPoints = halfPoints(box, effective);

		// For example, size 24, checked, and colour FF0000 give the instruction " FORMCHECKBOX 24
		// 1 FF0000 ".
		field.setInstr(" " + FIELD + " " + halfPoints + " " + (checked ? "1" : "0") + " " + colour(effective) + " ");

		R run = Context.getWmlObjectFactory().createR();
		// A deep copy, so the new run does not share the properties object of the begin run that
		// is about to be removed.
		RPr rPr = (begin.getRPr() == null) ? null : XmlUtils.deepCopy(begin.getRPr());
		// A fixed box size is also set as the run's sz, so the run carries the box size rather
		// than the inherited text size.
		if (!isOn(box.getSizeAuto()) && box.getSize() != null) {
			if (rPr == null) {
				rPr = Context.getWmlObjectFactory().createRPr();
			}
			HpsMeasure sz = Context.getWmlObjectFactory().createHpsMeasure();
			sz.setVal(BigInteger.valueOf(halfPoints));
			rPr.setSz(sz);
		}
		if (rPr != null) {
			run.setRPr(rPr);
		}
		run.setParent(field);

		field.getContent().add(run);

		return field;
	}

	private static long halfPoints(CTFFCheckBox box, RPr effective) {
		// A fixed size is used when auto sizing is off; otherwise the effective font size, else
		// 20. For example, sizeAuto off with size 28 gives 28, and sizeAuto on with effective sz
		// 22 gives 22.
		if (!isOn(box.getSizeAuto()) && box.getSize() != null && box.getSize().getVal() != null) {
			return box.getSize().getVal().longValue();
		}
		BigInteger sz = (effective == null || effective.getSz() == null) ? null : effective.getSz().getVal();
		return (sz == null) ? 20 : sz.longValue(); // 20 half-points = 10pt
	}

	private static String colour(RPr effective) {
		String val = (effective == null || effective.getColor() == null) ? null : effective.getColor().getVal();
		// A missing or empty colour becomes auto.
		return (val == null || val.isEmpty()) ? "auto" : val;
	}

	private static RPr effectiveRPr(R run, org.docx4j.wml.P paragraph, PropertyResolver resolver) {
		if (resolver != null) {
			try {
				// docx4j's getEffectiveRPr drops a lone direct property; this puts the direct rPr on last
				return TableContext.effectiveRPr(resolver, run.getRPr(), paragraph.getPPr(), null);
			} catch (Exception e) {
				log.warn("Effective run properties: " + e.getMessage());
			}
		}
		// Without a resolver, or if it fails, only the direct rPr is used, so properties inherited
		// from styles are not seen.
		return run.getRPr();
	}

	private static boolean isOn(org.docx4j.wml.BooleanDefaultTrue b) {
		return b != null && b.isVal();
	}

	/**
	 * The FORMCHECKBOX field begin's ffData check box settings, if any.
	 */
	private static CTFFCheckBox checkBoxOf(R run) {
		org.docx4j.wml.FldChar fldChar = fldCharOf(run);
		if (fldChar == null
				|| !org.docx4j.wml.STFldCharType.BEGIN.equals(fldChar.getFldCharType())) {
			return null;
		}
		org.docx4j.wml.CTFFData ffData = fldChar.getFfData();
		if (ffData == null || ffData.getNameOrEnabledOrCalcOnExit() == null) {
			return null;
		}
		for (Object e : ffData.getNameOrEnabledOrCalcOnExit()) {
			Object v = XmlUtils.unwrap(e);
			if (v instanceof CTFFCheckBox) {
				return (CTFFCheckBox) v;
			}
		}
		return null;
	}

	/**
	 * Index of the R holding the field's FldChar end which closes the
	 * field begun at index begin (accounting for nested fields).
	 * Returns -1 if the field is not closed.
	 */
	private static int endOf(List<Object> content, int begin) {
		// The scan starts at begin itself, so its own begin raises level to 1. Nested begins raise
		// it further, and the end that brings it back to 0 is the match; for example, begin,
		// begin, end, end at indices 0 to 3 returns 3.
		int level = 0;
		for (int j = begin; j < content.size(); j++) {
			Object o = XmlUtils.unwrap(content.get(j));
			org.docx4j.wml.FldChar fldChar = (o instanceof R) ? fldCharOf((R) o) : null;
			if (fldChar == null) {
				continue;
			}
			if (org.docx4j.wml.STFldCharType.BEGIN.equals(fldChar.getFldCharType())) {
				level++;
			} else if (org.docx4j.wml.STFldCharType.END.equals(fldChar.getFldCharType())) {
				if (--level == 0) {
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * Splits each run holding a FldChar together with other content into runs of their own, so
	 * that every FldChar sits alone in a run with the original run properties.
	 */
	static void normaliseFieldRuns(List<Object> content) {
		for (int i = 0; i < content.size(); i++) {
			Object o = XmlUtils.unwrap(content.get(i));
			if (!(o instanceof R)) {
				continue;
			}
			R run = (R) o;
			List<Object> items = run.getContent();
			boolean hasField = false;
			for (Object c : items) {
				hasField |= XmlUtils.unwrap(c) instanceof org.docx4j.wml.FldChar;
			}
			if (!hasField || items.size() < 2) {
				continue;
			}
			// One run per FldChar, and one per stretch of other content between them.
			List<R> pieces = new java.util.ArrayList<>();
			R current = null;
			for (Object c : items) {
				boolean field = XmlUtils.unwrap(c) instanceof org.docx4j.wml.FldChar;
				if (current == null || field || XmlUtils.unwrap(current.getContent().get(0)) instanceof org.docx4j.wml.FldChar) {
					current = Context.getWmlObjectFactory().createR();
					if (run.getRPr() != null) {
						current.setRPr(XmlUtils.deepCopy(run.getRPr()));
					}
					current.setParent(run.getParent());
					pieces.add(current);
				}
				current.getContent().add(c);
			}
			content.remove(i);
			content.addAll(i, pieces);
			i += pieces.size() - 1;
		}
	}

	private static org.docx4j.wml.FldChar fldCharOf(R run) {
		// Only the first FldChar in the run is returned; any later ones in the same run are not
		// seen.
		for (Object c : run.getContent()) {
			Object u = XmlUtils.unwrap(c);
			if (u instanceof org.docx4j.wml.FldChar) {
				return (org.docx4j.wml.FldChar) u;
			}
		}
		return null;
	}
}
