/*
 * The \@, \# and \* switches of a parsed FieldInstruction, applied through docx4j's
 * FormattingSwitchHelper, which reads them from a FldSimpleModel built from the same text. That
 * helper formats in the JVM's zone and with '.' and ',' as decimal and group characters: dates are
 * shifted so their wall time is the one of the zone asked for, and numbers have those characters
 * swapped for the document's symbols afterwards. The language is passed where the helper takes one.
 */
package org.docx4j.model.fields;

import java.math.BigDecimal;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.transform.TransformerException;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

public final class FieldFormats {

	private FieldFormats() {
	}

	private static FldSimpleModel model(String instruction) throws FieldFormattingException {
		FldSimpleModel m = new FldSimpleModel();
		try {
			m.build(instruction);
		} catch (TransformerException e) {
			throw new FieldFormattingException("Instruction not read: " + instruction, e);
		}
		return m;
	}

	/** The date formatted by the instruction's \@ picture (or docx4j's default), as a wall time in zone. */
	public static String formatDate(FieldInstruction instruction, Date date, String lang, TimeZone zone) {
		Date shown = date;
		if (zone != null && date != null) {
			shown = new Date(date.getTime() + zone.getOffset(date.getTime())
					- TimeZone.getDefault().getOffset(date.getTime()));
		}
		try {
			return FormattingSwitchHelper.formatDate(model(instruction.getText()), shown);
		} catch (FieldFormattingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The value with the instruction's \@, \# and \* switches applied. */
	public static String applyFormattingSwitch(WordprocessingMLPackage pkg, FieldInstruction instruction,
			String value, String lang, Formula.Symbols symbols) throws Docx4JException {
		if (instruction.hasSwitch("\\#") && symbols != null) {
			Double number = Formula.number(value, symbols);
			if (number != null) {
				String formatted = FormattingSwitchHelper.applyFormattingSwitch(pkg,
						model(instruction.getText()), BigDecimal.valueOf(number).toPlainString(), lang);
				return localised(formatted, symbols);
			}
		}
		return FormattingSwitchHelper.applyFormattingSwitch(pkg, model(instruction.getText()), value, lang);
	}

	/** The number formatted by a \# picture, with the given symbols. */
	public static String formatNumber(FieldInstruction instruction, String pattern, double value,
			Formula.Symbols symbols) throws FieldFormattingException {
		try {
			String formatted = FormattingSwitchHelper.applyFormattingSwitch(null,
					model("= 0 \\# \"" + pattern.replace("\"", "") + "\""),
					BigDecimal.valueOf(value).toPlainString(), null);
			return localised(formatted, symbols);
		} catch (FieldFormattingException e) {
			throw e;
		} catch (Docx4JException e) {
			throw new FieldFormattingException(e.getMessage(), e);
		}
	}

	/** The value with the instruction's \* switches applied. */
	public static String applyGeneralSwitch(FieldInstruction instruction, String value) throws FieldFormattingException {
		StringBuilder sb = new StringBuilder("QUOTE x");
		for (String v : instruction.getSwitchValues("\\*")) {
			if (v != null && !v.isEmpty()) {
				sb.append(" \\* ").append(v);
			}
		}
		try {
			return FormattingSwitchHelper.applyFormattingSwitch(null, model(sb.toString()), value, null);
		} catch (FieldFormattingException e) {
			throw e;
		} catch (Docx4JException e) {
			throw new FieldFormattingException(e.getMessage(), e);
		}
	}

	/** '.' and ',' of docx4j's output turned into the symbols' decimal and group characters. */
	private static String localised(String formatted, Formula.Symbols symbols) {
		if (formatted == null || symbols == null || (symbols.decimal == '.' && symbols.grouping == ',')) {
			return formatted;
		}
		StringBuilder sb = new StringBuilder(formatted.length());
		for (char c : formatted.toCharArray()) {
			sb.append(c == '.' ? symbols.decimal : c == ',' ? symbols.grouping : c);
		}
		return sb.toString();
	}
}
