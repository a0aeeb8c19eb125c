/*
 * The numbers the list-number fields (LISTNUM, AUTONUM, AUTONUMLGL, AUTONUMOUT) of the main
 * document show. of(pkg) walks the body once in document order and counts: LISTNUM per list name
 * (NumberDefault, LegalDefault, OutlineDefault; any other name counts like NumberDefault) at the
 * level its \l switch gives (1 when absent), with \s setting the level's counter; the AUTONUM
 * fields count at level 1 of their own lists. A count at one level restarts the deeper levels.
 * Results are kept by field node (the simple field, or the begin run and its fldChar) and by
 * ordinal.
 */
package org.docx4j.model.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jakarta.xml.bind.JAXBElement;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Text;

public final class ListNumbers {

	public static final Collection<String> NAMES = Collections.unmodifiableList(
			Arrays.asList("LISTNUM", "AUTONUM", "AUTONUMLGL", "AUTONUMOUT"));

	private static final int LEVELS = 9;

	private final Map<Object, String> byNode = new IdentityHashMap<>();
	private final List<String> byOrdinal = new ArrayList<>();
	private final Map<String, int[]> counters = new HashMap<>();

	private ListNumbers() {
	}

	public static boolean isListNumber(String fieldName) {
		return fieldName != null && NAMES.contains(fieldName.toUpperCase(Locale.ROOT));
	}

	/** The list numbers of the package's main document (none without a package). */
	public static ListNumbers of(WordprocessingMLPackage pkg) {
		final ListNumbers numbers = new ListNumbers();
		if (pkg == null || pkg.getMainDocumentPart() == null) {
			return numbers;
		}
		// complex fields open and close across runs; each open field gathers its instruction
		final List<Object[]> open = new ArrayList<>();
		new TraversalUtil(pkg.getMainDocumentPart().getContent(), new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof CTSimpleField) {
					numbers.count(((CTSimpleField) o).getInstr(), o, null);
				} else if (o instanceof R) {
					for (Object c : ((R) o).getContent()) {
						Object u = XmlUtils.unwrap(c);
						if (u instanceof FldChar) {
							STFldCharType t = ((FldChar) u).getFldCharType();
							if (t == STFldCharType.BEGIN) {
								open.add(new Object[] { new StringBuilder(), o, u, Boolean.FALSE });
							} else if (t == STFldCharType.SEPARATE && !open.isEmpty()) {
								finish(open.get(open.size() - 1));
							} else if (t == STFldCharType.END && !open.isEmpty()) {
								finish(open.remove(open.size() - 1));
							}
						} else if (c instanceof JAXBElement && "instrText".equals(((JAXBElement<?>) c).getName().getLocalPart())
								&& u instanceof Text && !open.isEmpty()) {
							((StringBuilder) open.get(open.size() - 1)[0]).append(((Text) u).getValue());
						}
					}
				}
				return null;
			}

			private void finish(Object[] field) {
				if (field[3] == Boolean.FALSE) {
					field[3] = Boolean.TRUE;
					numbers.count(field[0].toString(), field[1], field[2]);
				}
			}
		});
		return numbers;
	}

	private void count(String instr, Object node, Object fldChar) {
		FieldInstruction fi = FieldInstruction.parse(instr);
		if (!isListNumber(fi.getName())) {
			return;
		}
		String list;
		int level = 1;
		String start = null;
		if ("LISTNUM".equals(fi.getName())) {
			list = fi.getArgument() == null ? "NumberDefault" : fi.getArgument();
			String l = fi.getSwitchValue("\\l");
			if (l != null && !l.isEmpty()) {
				try {
					level = Math.max(1, Math.min(LEVELS, Integer.parseInt(l.trim())));
				} catch (NumberFormatException e) {
					// not a level: level 1
				}
			}
			start = fi.getSwitchValue("\\s");
		} else {
			list = fi.getName();
		}
		int[] c = counters.computeIfAbsent(list.toUpperCase(Locale.ROOT), k -> new int[LEVELS]);
		c[level - 1]++;
		if (start != null && !start.isEmpty()) {
			try {
				c[level - 1] = Integer.parseInt(start.trim());
			} catch (NumberFormatException e) {
				// not a number: counted on
			}
		}
		for (int i = level; i < LEVELS; i++) {
			c[i] = 0;
		}
		String result = format(fi.getName(), list, c, level);
		byNode.put(node, result);
		if (fldChar != null) {
			byNode.put(fldChar, result);
		}
		byOrdinal.add(result);
	}

	private static String format(String field, String list, int[] c, int level) {
		int n = c[level - 1];
		if ("AUTONUMLGL".equals(field) || "LegalDefault".equalsIgnoreCase(list)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < level; i++) {
				sb.append(Math.max(c[i], 1)).append('.');
			}
			return sb.toString();
		}
		if ("AUTONUM".equals(field)) {
			return n + ".";
		}
		if ("AUTONUMOUT".equals(field) || "OutlineDefault".equalsIgnoreCase(list)) {
			switch (level) {
			case 1: return roman(n).toUpperCase(Locale.ROOT) + ".";
			case 2: return letter(n).toUpperCase(Locale.ROOT) + ".";
			case 3: return n + ".";
			case 4: return letter(n) + ")";
			case 5: return "(" + n + ")";
			case 6: return "(" + letter(n) + ")";
			case 7: return "(" + roman(n) + ")";
			case 8: return "(" + letter(n) + ")";
			default: return "(" + roman(n) + ")";
			}
		}
		// NumberDefault
		switch (level) {
		case 1: return n + ")";
		case 2: return letter(n) + ")";
		case 3: return roman(n) + ")";
		case 4: return "(" + n + ")";
		case 5: return "(" + letter(n) + ")";
		case 6: return "(" + roman(n) + ")";
		case 7: return n + ".";
		case 8: return letter(n) + ".";
		default: return roman(n) + ".";
		}
	}

	/** a, b, ... z, aa, bb, ... as Word letters lists. */
	static String letter(int n) {
		if (n <= 0) {
			return String.valueOf(n);
		}
		char ch = (char) ('a' + (n - 1) % 26);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= (n - 1) / 26; i++) {
			sb.append(ch);
		}
		return sb.toString();
	}

	static String roman(int n) {
		if (n <= 0 || n >= 4000) {
			return String.valueOf(n);
		}
		int[] v = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		String[] s = { "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++) {
			while (n >= v[i]) {
				sb.append(s[i]);
				n -= v[i];
			}
		}
		return sb.toString();
	}

	/** The result of the list-number field at node, or null when node is no such field. */
	public String resultOf(Object node) {
		return node == null ? null : byNode.get(node);
	}

	/** The result of the list-number field with that ordinal (0 = first), or null. */
	public String resultAt(int ordinal) {
		return ordinal >= 0 && ordinal < byOrdinal.size() ? byOrdinal.get(ordinal) : null;
	}
}
