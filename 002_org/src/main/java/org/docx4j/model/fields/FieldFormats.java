/*
 * The \@, \# and \* switches of a parsed FieldInstruction, applied through docx4j's
 * FormattingSwitchHelper, which reads them from a FldSimpleModel built from the same text. That
 * helper formats in the JVM's zone and with '.' and ',' as decimal and group characters: dates are
 * shifted so their wall time is the one of the zone asked for, and numbers have their \# picture
 * given in those characters and the result swapped back to the document's symbols. Dates are
 * written here in the language's names and default form, and the \* number formats here too.
 */
package org.docx4j.model.fields;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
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

	/** The date formatted by the instruction's \@ picture (or the language's default), as a wall time in zone. */
	public static String formatDate(FieldInstruction instruction, Date date, String lang, TimeZone zone) {
		Date shown = date;
		if (zone != null && date != null) {
			shown = new Date(date.getTime() + zone.getOffset(date.getTime())
					- TimeZone.getDefault().getOffset(date.getTime()));
		}
		WindowsDateFormats.Culture c = WindowsDateFormats.culture(lang);
		Locale locale = Locale.forLanguageTag(c.name);
		String picture = instruction.getSwitchValue("\\@");
		if (picture != null && !picture.isEmpty()) {
			return new SimpleDateFormat(FormattingSwitchHelper.convertDatePattern(picture), locale).format(shown);
		}
		Calendar cal = Calendar.getInstance(locale);
		cal.setTime(shown);
		return instruction.getName().contains("DATE") ? WindowsDateFormats.format(c.shortDate, cal, locale, c)
				: DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(shown);
	}

	/** The value with the instruction's \@, \# and \* switches applied. */
	public static String applyFormattingSwitch(WordprocessingMLPackage pkg, FieldInstruction instruction,
			String value, String lang, Formula.Symbols symbols) throws Docx4JException {
		if (instruction.hasSwitch("\\#") && symbols != null) {
			Double number = Formula.number(value, symbols);
			if (number != null) {
				return applyGeneralSwitch(instruction,
						formatNumber(instruction, instruction.getSwitchValue("\\#"), number, symbols));
			}
		}
		if (!instruction.hasSwitch("\\@") && !instruction.hasSwitch("\\#")) {
			return applyGeneralSwitch(instruction, value);
		}
		return FormattingSwitchHelper.applyFormattingSwitch(pkg, model(instruction.getText()), value, lang);
	}

	/** The number formatted by a \# picture, with the given symbols. */
	public static String formatNumber(FieldInstruction instruction, String pattern, double value,
			Formula.Symbols symbols) throws FieldFormattingException {
		try {
			String formatted = FormattingSwitchHelper.applyFormattingSwitch(null,
					model("= 0 \\# \"" + delocalised(pattern.replace("\"", ""), symbols) + "\""),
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
				String numbered = numbered(v, value);
				if (numbered != null) {
					value = numbered;
				} else {
					sb.append(" \\* ").append(v);
				}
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

	/** The value in a \* number format, or null when the format is none or the value no number from 0. */
	private static String numbered(String format, String value) {
		double d;
		try {
			d = Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		int n = (int) Math.round(d);
		boolean lower = Character.isLowerCase(format.charAt(0));
		switch (d < 0 ? "" : format.toUpperCase(Locale.ROOT)) {
			case "ARABIC": return Integer.toString(n);
			case "ARABICDASH": return "- " + n + " -";
			case "ROMAN": return lower ? ListNumbers.roman(n) : ListNumbers.roman(n).toUpperCase(Locale.ROOT);
			case "ALPHABETIC": return lower ? ListNumbers.letter(n) : ListNumbers.letter(n).toUpperCase(Locale.ROOT);
			case "ORDINAL": return n + (n % 100 / 10 == 1 || n % 10 == 0 || n % 10 > 3 ? "th"
					: new String[] { "st", "nd", "rd" }[n % 10 - 1]);
			case "CARDTEXT": return cardText(n);
			case "ORDTEXT": return ordText(cardText(n));
			case "HEX": return Integer.toHexString(n).toUpperCase(Locale.ROOT);
			case "DOLLARTEXT": long cents = Math.round(d * 100);
				return cardText((int) (cents / 100)) + " and " + String.format("%02d", cents % 100) + "/100";
			default: return null;
		}
	}

	private static final String[] ONES = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
			"nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
			"nineteen" };
	private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty",
			"ninety" };

	/** The number in English words, as CardText writes it: "twenty-one", "one hundred five". */
	private static String cardText(int n) {
		if (n >= 1000) {
			return cardText(n / 1000) + " thousand" + (n % 1000 == 0 ? "" : " " + cardText(n % 1000));
		}
		if (n >= 100) {
			return ONES[n / 100] + " hundred" + (n % 100 == 0 ? "" : " " + cardText(n % 100));
		}
		return n < 20 ? ONES[n] : TENS[n / 10] + (n % 10 == 0 ? "" : "-" + ONES[n % 10]);
	}

	/** The words of cardText made ordinal, as OrdText writes them: "twenty-first", "twelfth". */
	private static String ordText(String card) {
		String[][] irregular = { { "one", "first" }, { "two", "second" }, { "three", "third" }, { "five", "fifth" },
				{ "eight", "eighth" }, { "nine", "ninth" }, { "twelve", "twelfth" } };
		for (String[] r : irregular) {
			if (card.endsWith(r[0])) {
				return card.substring(0, card.length() - r[0].length()) + r[1];
			}
		}
		return card.endsWith("y") ? card.substring(0, card.length() - 1) + "ieth" : card + "th";
	}

	/** The symbols' decimal and group characters of a \# picture turned into docx4j's '.' and ','. */
	private static String delocalised(String picture, Formula.Symbols symbols) {
		StringBuilder sb = new StringBuilder(picture.length());
		for (char c : picture.toCharArray()) {
			sb.append(symbols == null ? c : c == symbols.decimal ? '.' : c == symbols.grouping ? ',' : c);
		}
		return sb.toString();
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
