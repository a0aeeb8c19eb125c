package org.docx4j.model.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A parsed Word field instruction.
 *
 * E.g. "MERGEFIELD First_Name  \\* MERGEFORMAT" has the name
 * "MERGEFIELD" and the parameters "First_Name", "\\*", "MERGEFORMAT".
 */
public final class FieldInstruction {

	private final String text;
	private final String name;
	private final String parameterText;
	private final List<String> parameters;

	private FieldInstruction(String text, String name, String parameterText, List<String> parameters) {
		this.text = text;
		this.name = name;
		this.parameterText = parameterText;
		this.parameters = Collections.unmodifiableList(parameters);
	}

	public static FieldInstruction parse(String instr) {
		String name = null;
		String parameterText = null;
		if (instr != null && instr.length() > 0) {
			//First word after leading spaces is the field name; a leading = is a name on its own
			int nameStart = 0;
			while (nameStart < instr.length() && instr.charAt(nameStart) == ' ') {
				nameStart++;
			}
			if (nameStart < instr.length()) {
				int nameEnd = nameStart + 1;
				// A leading = ends the name at once, so "=2+3" has the name "=" and the parameters
				// "2+3".
				if (instr.charAt(nameStart) != '=') {
					while (nameEnd < instr.length() && instr.charAt(nameEnd) != ' ') {
						nameEnd++;
					}
				}
				name = instr.substring(nameStart, nameEnd).toUpperCase(Locale.ROOT);
				if (nameEnd < instr.length()) {
					// Parameter text stays null when the instruction is only a name; leading and
					// trailing spaces are trimmed.
					parameterText = instr.substring(nameEnd).trim();
				}
			}
		}
		// A null or blank instruction gives a null name and no parameters.
		return new FieldInstruction(instr, name, parameterText, splitParameters(parameterText));
	}

	public static List<String> splitParameters(String text) {
		List<String> ret = new ArrayList<>(4);
		if (text == null || text.length() == 0) {
			return ret;
		}
		int valStart = -1;
		boolean inLiteral = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// A quote opens or closes a literal kept with its quotes, and spaces inside it don't
			// split; a quote touching a word ends that word's token. An unclosed literal runs to
			// the end of the text.
			if (ch == '"') {
				if (inLiteral) {
					ret.add(text.substring(valStart, i + 1));
					inLiteral = false;
					valStart = -1;
				}
				else {
					if (valStart > -1) {
						ret.add(text.substring(valStart, i));
					}
					valStart = i;
					inLiteral = true;
				}
			}
			else if (ch == ' ') {
				if (valStart > -1 && !inLiteral) {
					ret.add(text.substring(valStart, i));
					valStart = -1;
				}
			}
			else if (valStart == -1) {
				valStart = i;
			}
		}
		// The last token is added even without a trailing space or closing quote.
		if (valStart > -1) {
			ret.add(text.substring(valStart));
		}
		return ret;
	}

	/**
	 * @return The complete instruction, as parsed, unaltered
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return Field name in upper case, e.g. MERGEFIELD
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Text of the parameters, trimmed
	 */
	public String getParameterText() {
		return parameterText;
	}

	/**
	 * @return Parameters, in order, as they appear in the instruction text
	 */
	public List<String> getParameters() {
		return parameters;
	}

	/**
	 * @return The first parameter of the field, without quotes.
	 *         null if the first parameter doesn't look like an argument, that is,
	 *         it's absent or a switch.
	 */
	public String getArgument() {
		if (parameters.isEmpty()) {
			return null;
		}
		String first = parameters.get(0);
		// A first parameter starting with a backslash is a switch, not an argument.
		if (first.length() > 0 && first.charAt(0) == '\\') {
			return null;
		}
		return unquote(first);
	}

	/**
	 * @param switchDef Switch with escape character, e.g. "\\*", case sensitive
	 * @return Whether the field contains the switch
	 */
	public boolean hasSwitch(String switchDef) {
		return indexOfSwitch(switchDef, 0) > -1;
	}

	/**
	 * @param switchDef Switch with escape character, e.g. "\\*", case sensitive
	 * @return The value of the switch, minus quotes, null if the switch doesn't exist, empty if it has no value
	 */
	public String getSwitchValue(String switchDef) {
		int pos = indexOfSwitch(switchDef, 0);
		if (pos < 0) {
			return null;
		}
		String value = valueAt(pos + 1);
		// A value of MERGEFORMAT belongs to a \* switch, so the next occurrence of the same switch
		// is tried instead.
		if ("MERGEFORMAT".equals(value)) {
			value = null;
			pos = indexOfSwitch(switchDef, pos + 1);
			if (pos > -1) {
				value = valueAt(pos + 1);
			}
		}
		// A present switch without a value gives "", distinct from null for an absent switch.
		return value == null ? "" : value;
	}

	/**
	 * All values of a repeatable switch, in order of appearance
	 */
	public List<String> getSwitchValues(String switchDef) {
		List<String> ret = new ArrayList<>();
		int pos = 0;
		// Searching resumes after each match, so every occurrence is visited once.
		while ((pos = indexOfSwitch(switchDef, pos)) > -1) {
			pos++;
			ret.add(valueAt(pos) /*may be null*/);
		}
		return ret;
	}

	/**
	 * @return Index of the switch, case sensitive, -1 if absent
	 */
	public int indexOfSwitch(String switchDef, int from) {
		for (int i = Math.max(0, from); i < parameters.size(); i++) {
			if (switchDef.equals(parameters.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return Value of the parameter at the index, without quotes, null if out of range or looks like a switch
	 */
	public String valueAt(int index) {
		if (index < 0 || index >= parameters.size()) {
			return null;
		}
		String ret = unquote(parameters.get(index));
		// The check runs after unquoting, so a quoted value starting with a backslash also counts
		// as a switch.
		if (ret.length() > 0 && ret.charAt(0) == '\\') {
			return null;
		}
		return ret;
	}

	public static String unquote(String parameter) {
		// Only a pair of surrounding quotes is removed; a single " of length 1 stays as it is.
		if (parameter != null && parameter.length() > 1 && parameter.charAt(0) == '\"'
				&& parameter.charAt(parameter.length() - 1) == '\"') {
			return parameter.substring(1, parameter.length() - 1);
		}
		return parameter;
	}

	@Override
	public String toString() {
		return "FieldInstruction[" + name + " " + parameters + "]";
	}
}
