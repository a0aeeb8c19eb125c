package org.docx4j.model.listnumbering;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.NumberFormat;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;

/**
 * The list counters of one story. Unlike docx4j's {@link Emulator}, which keeps its counters in
 * the package's shared numbering model, each state counts on its own, so stories and repeated
 * extractions do not advance each other's numbers.
 */
public final class NumberingState {

	/** The numbering of one paragraph: its label text, or bullet, its value and its level. */
	public static final class Result {

		private final String numString;
		private final String bullet;
		private final Integer value;
		private final Lvl lvl;

		Result(String numString, String bullet, Integer value, Lvl lvl) {
			this.numString = numString;
			this.bullet = bullet;
			this.value = value;
			this.lvl = lvl;
		}

		public String getNumString() {
			return numString;
		}

		public String getBullet() {
			return bullet;
		}

		/** The counter of the paragraph's level; null for a bullet. */
		public Integer getValue() {
			return value;
		}

		public Lvl getLvl() {
			return lvl;
		}
	}

	/** Per numId, the current value of each of the nine levels; null where not started. */
	private final Map<String, Integer[]> counters = new HashMap<>();

	/**
	 * Advances the counter of the paragraph's list level and gives its label; null when the
	 * paragraph, directly or through its style, is in no list.
	 */
	public Result number(WordprocessingMLPackage pkg, PPr pPr) {
		if (pkg == null || pkg.getMainDocumentPart() == null) {
			return null;
		}
		NumberingDefinitionsPart ndp = pkg.getMainDocumentPart().getNumberingDefinitionsPart();
		PPr effective = pPr == null ? null : pkg.getMainDocumentPart().getPropertyResolver().getEffectivePPr(pPr);
		PPrBase.NumPr numPr = effective == null ? null : effective.getNumPr();
		if (ndp == null || numPr == null || numPr.getNumId() == null || numPr.getNumId().getVal() == null
				|| BigInteger.ZERO.equals(numPr.getNumId().getVal())) {
			return null;
		}
		String numId = numPr.getNumId().getVal().toString();
		int ilvl = numPr.getIlvl() != null && numPr.getIlvl().getVal() != null ? numPr.getIlvl().getVal().intValue() : 0;
		if (ilvl < 0 || ilvl > 8) {
			return null;
		}
		ListNumberingDefinition lnd = ndp.getInstanceListDefinitions().get(numId);
		ListLevel level = lnd == null ? null : lnd.getLevel(Integer.toString(ilvl));
		if (level == null) {
			return null;
		}
		Integer[] c = counters.computeIfAbsent(numId, k -> new Integer[9]);
		c[ilvl] = c[ilvl] == null ? start(level) : c[ilvl] + 1;
		// A deeper level starts again after its parent advances.
		for (int i = ilvl + 1; i < 9; i++) {
			c[i] = null;
		}
		Lvl lvl = level.getJaxbOverrideLvl() != null ? level.getJaxbOverrideLvl() : level.getJaxbAbstractLvl();
		if (level.IsBullet()) {
			return new Result(null, level.getLevelText(), null, lvl);
		}
		String text = level.getLevelText();
		if (text != null) {
			for (int i = 0; i <= ilvl; i++) {
				ListLevel l = lnd.getLevel(Integer.toString(i));
				int v = c[i] != null ? c[i] : l == null ? 1 : start(l);
				text = text.replace("%" + (i + 1), format(v, l == null ? null : l.getNumFmt()));
			}
		}
		return new Result(text, null, c[ilvl], lvl);
	}

	/** The paragraph style a list level is linked to (its w:pStyle), or null. */
	public static String levelStyleId(NumberingDefinitionsPart ndp, String numId, String ilvl) {
		ListNumberingDefinition lnd = ndp == null ? null : ndp.getInstanceListDefinitions().get(numId);
		ListLevel level = lnd == null ? null : lnd.getLevel(ilvl);
		if (level == null) {
			return null;
		}
		for (Lvl l : new Lvl[] { level.getJaxbOverrideLvl(), level.getJaxbAbstractLvl() }) {
			if (l != null && l.getPStyle() != null) {
				return l.getPStyle().getVal();
			}
		}
		return null;
	}

	private static int start(ListLevel level) {
		// docx4j keeps the start less one, as its counter is advanced before it is read.
		return level.getStartValue() == null ? 1 : level.getStartValue().intValue() + 1;
	}

	/** The value written in the level's number format; decimal for formats not handled. */
	static String format(int v, NumberFormat fmt) {
		String f = fmt == null ? "decimal" : fmt.value();
		switch (f) {
			case "none":
				return "";
			case "decimalZero":
				return v < 10 ? "0" + v : Integer.toString(v);
			case "lowerLetter":
				return letters(v);
			case "upperLetter":
				return letters(v).toUpperCase(Locale.ROOT);
			case "lowerRoman":
				return roman(v).toLowerCase(Locale.ROOT);
			case "upperRoman":
				return roman(v);
			default:
				return Integer.toString(v);
		}
	}

	/** a..z, then aa..zz and so on: the letter repeated. */
	private static String letters(int v) {
		if (v <= 0) {
			return Integer.toString(v);
		}
		char ch = (char) ('a' + (v - 1) % 26);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= (v - 1) / 26; i++) {
			sb.append(ch);
		}
		return sb.toString();
	}

	private static String roman(int v) {
		if (v <= 0 || v >= 4000) {
			return Integer.toString(v);
		}
		int[] n = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		String[] s = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n.length; i++) {
			for (; v >= n[i]; v -= n[i]) {
				sb.append(s[i]);
			}
		}
		return sb.toString();
	}
}
