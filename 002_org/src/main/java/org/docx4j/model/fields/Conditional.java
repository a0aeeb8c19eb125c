/*
 * COMPARE and IF: expression operator expression, with the operators = <> < <= > >=. Two operands
 * that both read as numbers compare as numbers; otherwise as text, where with = and <> the second
 * operand may hold the wildcards ? (one character) and * (any run). COMPARE gives 1 or 0, IF the
 * text after the comparison for true or for false (empty when absent).
 */
package org.docx4j.model.fields;

import java.util.List;
import java.util.regex.Pattern;

public final class Conditional {

	private static final List<String> OPERATORS = java.util.Arrays.asList("<=", ">=", "<>", "=", "<", ">");

	private Conditional() {
	}

	public static String compare(FieldInstruction instruction, FieldContext context) throws FieldValueException {
		return test(instruction.getParameters(), context) ? "1" : "0";
	}

	public static String ifField(FieldInstruction instruction, FieldContext context) throws FieldValueException {
		List<String> p = instruction.getParameters();
		boolean result = test(p, context);
		int next = consumed(p);
		String then = next < p.size() && !isSwitch(p.get(next)) ? FieldInstruction.unquote(p.get(next)) : "";
		String otherwise = next + 1 < p.size() && !isSwitch(p.get(next + 1)) ? FieldInstruction.unquote(p.get(next + 1)) : "";
		return result ? then : otherwise;
	}

	private static boolean isSwitch(String p) {
		return p.startsWith("\\");
	}

	/** How many parameters the comparison takes: 3, or 1 when operator and operands are written together. */
	private static int consumed(List<String> p) {
		return p.size() >= 3 && OPERATORS.contains(p.get(1)) ? 3 : 1;
	}

	private static boolean test(List<String> p, FieldContext context) throws FieldValueException {
		String left, op, right;
		if (p.size() >= 3 && OPERATORS.contains(p.get(1))) {
			left = p.get(0);
			op = p.get(1);
			right = p.get(2);
		} else if (!p.isEmpty()) {
			// written together, as in a=b
			String s = p.get(0);
			int at = -1;
			String found = null;
			for (String o : OPERATORS) {
				int i = s.indexOf(o);
				if (i > 0 && (at < 0 || i < at)) {
					at = i;
					found = o;
				}
			}
			if (found == null) {
				throw new FieldValueException("No comparison operator in " + s);
			}
			left = s.substring(0, at);
			op = found;
			right = s.substring(at + found.length());
		} else {
			throw new FieldValueException("No comparison");
		}
		boolean quotedRight = right.startsWith("\"");
		left = FieldInstruction.unquote(left);
		right = FieldInstruction.unquote(right);
		Formula.Symbols symbols = context == null ? Formula.Symbols.DEFAULT : context.numberSymbols();
		Double l = Formula.number(left, symbols);
		Double r = Formula.number(right, symbols);
		int cmp;
		if (l != null && r != null) {
			cmp = Double.compare(l, r);
		} else {
			if ((op.equals("=") || op.equals("<>")) && quotedRight && (right.contains("*") || right.contains("?"))) {
				boolean match = wildcard(right).matcher(left).matches();
				return op.equals("=") == match;
			}
			cmp = left.compareTo(right);
		}
		switch (op) {
		case "=": return cmp == 0;
		case "<>": return cmp != 0;
		case "<": return cmp < 0;
		case "<=": return cmp <= 0;
		case ">": return cmp > 0;
		default: return cmp >= 0;
		}
	}

	private static Pattern wildcard(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '*') {
				sb.append(".*");
			} else if (c == '?') {
				sb.append('.');
			} else {
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}
}
