/*
 * Evaluates the expression of an = field into its result text. evaluate strips the switches, and a
 * recursive descent Parser computes a double. That value is formatted by a \# picture through
 * FieldFormats, or else by format, and then passed through the general switch step.
 * Numbers are read with the decimal, group and list characters of a Symbols value, taken from an
 * explicit setting, the environment property or the package's settings. While parsing, the Parser
 * records the most fraction digits and the first group separator seen in any literal, and format
 * uses both to shape a result that has no picture. Errors travel as FormulaError, whose message is
 * the result text, while a cell reference outside a table raises NoCells and makes evaluate return
 * null.
 */
package org.docx4j.model.fields;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.docx4j.Docx4jProperties;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTSettings;

/**
 * Evaluator for the <code>{@code =}</code> field.
 * <p>
 * The expression is arithmetic over numbers, cell references (for tables),
 * bookmarks and functions; errors are returned as the field's result text.
 * </p>
 */
public final class Formula {

	private Formula() {
	}

	/**
	 * How the field reads the decimal, thousands and list separators
	 * of its environment.
	 */
	public static final class Symbols {
		/**
		 * Separates the integer and fraction digits of a literal and of formatted output; '/'
		 * makes the whole setting invalid.
		 */
		public final char decimal;
		/**
		 * Separator accepted between groups of three digits; scanNumber also accepts the other
		 * characters named in groups, but never the decimal itself.
		 */
		public final char grouping;
		/**
		 * Separates function arguments, e.g. with decimal ',' and list ';', SUM(1,5;2) is 1.5 + 2
		 * = 3.5.
		 */
		public final char list;

		public Symbols(char decimal, char grouping, char list) {
			this.decimal = decimal;
			this.grouping = grouping;
			this.list = list;
		}

		/**
		 * Used by callers that have no other source: a point decimal, with ',' as both the group
		 * and the list character.
		 */
		public static final Symbols DEFAULT = new Symbols('.', ',', ',');

		/** Group separators: the grouping character, NBSP, narrow NBSP, right single quote */
		public boolean groups(char c) {
			// Any of these counts whatever the configured grouping is, so a number written with
			// NBSP groups still reads as one number.
			return c == grouping || c == '\u00A0' || c == '\u202F' || c == '\u2019';
		}

		/** A setting choosing "/" the decimal symbol is invalid. */
		public boolean invalid() {
			// evaluate returns an error string for such a setting, since '/' is also the division
			// operator and a literal could not be told from a quotient.
			return decimal == '/';
		}

		/** The settings implied by a decimal symbol. */
		public static Symbols forDecimal(char decimal, char list) {
			// The grouping is whichever of ',' and '.' the decimal is not: forDecimal(',', ';')
			// gives decimal ',', group '.', list ';'.
			return new Symbols(decimal, decimal == ',' ? '.' : ',', list);
		}

		/** Environment property naming the symbols; see {@link #of(WordprocessingMLPackage, String)} */
		public static final String PROPERTY = "docx4j.Fields.Numbers.Symbols";

		/**
		 * The symbols to use for a package (see {@link #of(WordprocessingMLPackage, String)}).
		 * The decimal is the one named by the package's settings, else the property
		 * "docx4j.Fields.Numbers.DecimalSymbol", else ".".
		 * The list is the separator named by the package, else ";" when the decimal
		 * is a comma, else ",".
		 */
		public static Symbols of(WordprocessingMLPackage pkg) {
			return of(pkg, null);
		}

		/**
		 * As {@link #of(WordprocessingMLPackage)}, but a non-null setting takes the place
		 * of the property {@link #PROPERTY}: "document", "host", or three characters
		 * - decimal, group, list. "document" or an empty setting leaves the package as the source.
		 */
		public static Symbols of(WordprocessingMLPackage pkg, String spec) {
			// An explicit spec, even an empty one, hides the property; a null from ofSetting falls
			// through to the package and property lookup below.
			Symbols set = ofSetting(spec != null ? spec : Docx4jProperties.getProperty(PROPERTY));
			if (set != null) {
				return set;
			}
			// The property is used only when it is a single character; any other value leaves '.'.
			String fallback = Docx4jProperties.getProperty("docx4j.Fields.Numbers.DecimalSymbol", ".");
			char decimal   = fallback != null && fallback.length() == 1 ? fallback.charAt(0) : '.';
			Character list = null;
			// Any exception while reading the package's settings keeps the fallback decimal and
			// leaves the list unset.
			try {
				CTSettings settings = pkg.getMainDocumentPart()
						.getDocumentSettingsPart().getJaxbElement();
				// Only single-character values are taken; empty or longer ones are ignored.
				if (settings.getDecimalSymbol() != null && settings.getDecimalSymbol().getVal() != null
						&& settings.getDecimalSymbol().getVal().length() == 1) {
					decimal = settings.getDecimalSymbol().getVal().charAt(0);
				}
				if (settings.getListSeparator() != null && settings.getListSeparator().getVal() != null
						&& settings.getListSeparator().getVal().length() == 1) {
					list = settings.getListSeparator().getVal().charAt(0);
				}
			} catch (Exception e) {
				// settings are optional
			}
			// Without a list from the package, a comma decimal gets ';', so a comma inside a
			// number is not read as an argument break; the grouping always comes from forDecimal,
			// not from the settings.
			return forDecimal(decimal, list != null ? list : (decimal == ',' ? ';' : ','));
		}

		/** A fixed setting: "host" or three characters - decimal, group, list - else null for empty or "document" */
		static Symbols ofSetting(String setting) {
			if (setting == null) {
				return null;
			}
			// Keywords match in any case and with surrounding spaces.
			String s = setting.trim();
			if (s.isEmpty() || "document".equalsIgnoreCase(s)) {
				return null;
			}
			if ("host".equalsIgnoreCase(s)) {
				// Uses the default locale's separators, and derives the list from the decimal as
				// the package path does.
				DecimalFormatSymbols host = DecimalFormatSymbols.getInstance();
				char d = host.getDecimalSeparator();
				return new Symbols(d, host.getGroupingSeparator(), d == ',' ? ';' : ',');
			}
			// Three characters are taken in order decimal, group, list, e.g. ",.;" gives decimal
			// ',', group '.', list ';'.
			if (setting.length() == 3) {
				return new Symbols(setting.charAt(0), setting.charAt(1), setting.charAt(2));
			}
			// Any other text is a configuration error rather than a fallback to the package.
			throw new IllegalArgumentException(
					"Number symbols: 'host', 'document' or three characters "
					+ "(decimal, group, list), not '" + setting + "'");
		}

		@Override
		public String toString() {
			return "decimal '" + decimal + "' group '" + grouping + "' list '" + list + "'";
		}
	}

	/** An error string, returned as the field's result. */
	static final class FormulaError extends Exception {
		private static final long serialVersionUID = 1L;

		FormulaError(String text) {
			// Suppression and the stack trace are disabled: the exception only carries the result
			// text, so creating one costs little.
			super(text, null, false, false);
		}
	}

	/** A cell reference with no table around it: the formula is left pending. */
	static final class NoCells extends Exception {
		private static final long serialVersionUID = 1L;

		NoCells() {
			// Carries no message; evaluate only tests its type.
			super((String) null, (Throwable) null, false, false);
		}
	}

	/**
	 * Evaluate field <code>{@code =&lt;expression&gt;}</code> for an instruction,
	 * its table context and its document's bookmarks.
	 *
	 * @return the field's result text, including any error string
	 * @throws FieldFormattingException if a format switch is invalid
	 */
	public static String evaluate(FieldInstruction instruction, FieldContext context) throws FieldFormattingException {
		// The setting is checked before the expression is read, so every formula under an invalid
		// setting yields the same error.
		Symbols symbols = context.numberSymbols();
		if (symbols.invalid()) {
			return "!Invalid Character Setting";
		}
		String expression = expressionOf(instruction);
		Result r;
		try {
			// A fresh Parser per evaluation, because it holds the position and the literal
			// statistics of this expression only.
			r = new Parser(expression, symbols, context).parseAll();
		} catch (FormulaError e) {
			return e.getMessage();
		} catch (NoCells e) {
			return null;	// need a table cell - leave the formula pending
		}
		// A value with no finite number, as 0^-1 or (-8)^0.5 gives, is reported as 0/0 is.
		if (Double.isNaN(r.value) || Double.isInfinite(r.value)) {
			return "!Zero Divide";
		}
		// A non-empty \# picture replaces the digits and grouping gathered from the literals;
		// otherwise format uses them.
		String pattern = instruction.getSwitchValue("\\#");
		String value = pattern != null && !pattern.isEmpty()
				? FieldFormats.formatNumber(instruction, pattern, r.value, symbols)
				: format(r.value, r.decimals, r.grouping, symbols);
		// The general switch step runs last, on either form of the number.
		return FieldFormats.applyGeneralSwitch(instruction, value);
	}

	/**
	 * The expression of a field, its switches stripped: see {@link FieldInstruction#getParameterText()}.
	 * Switches are &#92;# &#92;* &#92;@ &#92;! outside quotes.
	 */
	static String expressionOf(FieldInstruction instruction) {
		String text = instruction.getParameterText();
		if (text == null) {
			return "";
		}
		boolean quoted = false;
		// Stops one short of the end because a switch needs a character after the backslash; a
		// trailing backslash stays in the expression.
		for (int i = 0; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			// Quotes toggle, so a backslash inside a quoted run never cuts the text.
			if (c == '"') {
				quoted = !quoted;
			} else if (c == '\\' && !quoted && "#*@!".indexOf(text.charAt(i + 1)) >= 0) {
				// Everything before the first switch is the expression, e.g. A1*2 \# 0.00 gives
				// A1*2.
				return text.substring(0, i).trim();
			}
		}
		return text.trim();
	}

	/** Formatted without a #: the operands' decimal places (2 if none), trailing zeros removed, the given grouping separator if any */
	static String format(double value, int decimals, char grouping, Symbols symbols) {
		// No operand decimals (-1) means two places with trailing zeros then removed: 1/3 gives
		// 0.33, and 2.5 stays 2.5.
		BigDecimal bd = BigDecimal.valueOf(value).setScale(decimals < 0 ? 2 : decimals, RoundingMode.HALF_UP).stripTrailingZeros();
		// stripTrailingZeros turns 100 into 1E+2 with scale -2; setting scale 0 makes
		// toPlainString print 100 again.
		if (bd.scale() < 0) {
			bd = bd.setScale(0);
		}
		if (bd.signum() == 0) {
			bd = BigDecimal.ZERO;	// no "-0"
		}
		String plain = bd.toPlainString();
		// The sign is taken off before grouping so it never counts as a digit.
		String sign = plain.startsWith("-") ? "-" : "";
		if (!sign.isEmpty()) {
			plain = plain.substring(1);
		}
		int dot = plain.indexOf('.');
		String integer = dot < 0 ? plain : plain.substring(0, dot);
		String fraction = dot < 0 ? "" : plain.substring(dot + 1);
		StringBuilder sb = new StringBuilder(sign);
		// \0 means no literal carried a group separator, so the digits stay ungrouped.
		if (grouping != '\0') {
			// first is the length of the leading short group; a separator goes before each later
			// index whose distance from it is a multiple of three, e.g. 1234567 with ',' gives
			// first 1 and 1,234,567.
			int first = integer.length() % 3;
			for (int i = 0; i < integer.length(); i++) {
				if (i > 0 && (i - first) % 3 == 0) {
					sb.append(grouping);
				}
				sb.append(integer.charAt(i));
			}
		} else {
			sb.append(integer);
		}
		if (!fraction.isEmpty()) {
			// The fraction always takes the symbols' decimal, whatever point the digits string
			// used.
			sb.append(symbols.decimal).append(fraction);
		}
		return sb.toString();
	}

	/** A number, as the arithmetic reads it: sign, digits, decimal, digits. */
	public static Double number(String text, Symbols symbols) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		if (t.isEmpty()) {
			return null;
		}
		int i = 0;
		boolean negative = false;
		// A single leading sign is handled here, because scanNumber reads only unsigned numbers.
		if (t.charAt(0) == '-' || t.charAt(0) == '+') {
			negative = t.charAt(0) == '-';
			i = 1;
		}
		int[] end = new int[1];
		char[] grouped = new char[1];	// first group separator read
		Double v = scanNumber(t, i, symbols, end, grouped, null);
		// The number must use the whole trimmed text: -1,234 gives -1234.0, while 12 kg stops
		// after 12 and gives null.
		if (v != null && end[0] == t.length()) {
			return negative ? -v : v;
		}
		return null;
	}

	/** A non-negative number at <code>s[from]</code>, and where it stops. */
	static Double scanNumber(String s, int from, Symbols symbols, int[] end, char[] grouped,
			int[] decimals) {
		int i = from;
		int n = s.length();
		StringBuilder digits = new StringBuilder();
		boolean any = false;
		// Integer digits come first; only after at least one digit may group separators follow.
		if (i < n && Character.isDigit(s.charAt(i))) {
			while (i < n && Character.isDigit(s.charAt(i))) {
				digits.append(s.charAt(i++));
			}
			any = true;
			// A separator counts only when exactly three digits follow and it is not the decimal,
			// so under a comma decimal a comma never groups; e.g. 1,234.5 records ',' and reads on
			// from 234.
			while (i + 3 < n && symbols.groups(s.charAt(i)) && s.charAt(i) != symbols.decimal
					&& Character.isDigit(s.charAt(i + 1)) && Character.isDigit(s.charAt(i + 2))
					&& Character.isDigit(s.charAt(i + 3))
					&& (i + 4 >= n || !Character.isDigit(s.charAt(i + 4)))) {
				// Only the first separator is recorded, even if later groups use another one.
				if (grouped[0] == '\0') {
					grouped[0] = s.charAt(i);
				}
				i++;
				while (i < n && Character.isDigit(s.charAt(i))) {
					digits.append(s.charAt(i++));
				}
			}
		}
		// Stays -1 for integer literals, so they never raise the Parser's decimal count.
		int places = -1;	// fraction digits, -1 if none
		// The decimal counts only when a digit follows, so .5 reads as 0.5 but 3. stops before the
		// point.
		if (i < n && s.charAt(i) == symbols.decimal && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
			digits.append('.');
			i++;
			places = 0;
			while (i < n && Character.isDigit(s.charAt(i))) {
				digits.append(s.charAt(i++));
				places++;
			}
			any = true;
		}
		// Neither digits nor a decimal with a digit after it: not a number, and end is left
		// unchanged.
		if (!any) {
			return null;
		}
		end[0] = i;
		if (decimals != null) {
			decimals[0] = places;
		}
		// The digits were collected without separators and with '.' as the point, the form
		// Double.parseDouble reads, e.g. 1234.5.
		return Double.parseDouble(digits.toString());
	}

	/**
	 * The parsed value together with what format needs to print it when no picture is given.
	 */
	static final class Result {
		final double value;
		final int decimals;	// fraction digits carried by the operands, -1 none
		final char grouping;	// the group separator of a literal, else \0

		Result(double value, int decimals, char grouping) {
			this.value = value;
			this.decimals = decimals;
			this.grouping = grouping;
		}
	}

	/** A recursive descent parser and evaluator of the expression. */
	static final class Parser {
		private final String s;
		private final Symbols symbols;
		private final FieldContext context;
		/**
		 * Index of the next unread character; each parsing method advances it past what it
		 * consumed.
		 */
		private int pos;
		/**
		 * First group separator found in any literal of the whole expression, \0 if none.
		 */
		private char grouping;
		/**
		 * The most fraction digits of any literal so far, e.g. 1.5+2.25 leaves 2 and prints 3.75.
		 */
		private int decimals = -1;

		Parser(String expression, Symbols symbols, FieldContext context) {
			this.s = expression;
			this.symbols = symbols;
			this.context = context;
		}

		/** The value of the whole expression, with the decimals and grouping of its literals */
		Result parseAll() throws FormulaError, NoCells {
			// An empty or blank expression is an error string, not a zero.
			skipSpaces();
			if (pos >= s.length()) {
				throw new FormulaError("!Unexpected End of Formula");
			}
			double v = comparison();
			skipSpaces();
			if (pos < s.length()) {
				// Leftover text that could start an operand, as in 2 3, means a missing operator;
				// anything else is reported by its first token.
				if (startsOperand()) {
					throw new FormulaError("!Missing Operator");
				}
				throw new FormulaError("!Syntax Error, " + token());
			}
			return new Result(v, decimals, grouping);
		}

		private void skipSpaces() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		/**
		 * Matches the first characters that primary accepts.
		 */
		private boolean startsOperand() {
			if (pos >= s.length()) {
				return false;
			}
			char c = s.charAt(pos);
			return Character.isDigit(c) || Character.isLetter(c) || c == '_'
					|| c == '(' || c == symbols.decimal;
		}

		/**
		 * Reads from pos without moving it: a run of letters, digits and underscores, else one
		 * character; every caller has checked that pos is in range.
		 */
		private String token() {
			int i = pos;
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_') {
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
					i++;
				}
			} else {
				i++;
			}
			return s.substring(pos, i);
		}

		private boolean at(String op) {
			return s.startsWith(op, pos);
		}

		/**
		 * Lowest precedence; comparisons chain left to right, each giving 1 or 0, so 1<2<3 is
		 * (1<2)<3, which is 1.
		 */
		private double comparison() throws FormulaError, NoCells {
			double left = additive();
			for (;;) {
				skipSpaces();
				String op = null;
				// Two-character operators are tried first so that <= is not read as < followed by
				// =.
				for (String candidate : new String[] {"<>", "<=", ">=", "=", "<", ">"}) {
					if (at(candidate)) {
						op = candidate;
						break;
					}
				}
				if (op == null) {
					break;
				}
				pos += op.length();
				double right = additive();
				boolean r;
				switch (op) {
				case "=":
					r = left == right;
					break;
				case "<>":
					r = left != right;
					break;
				case "<":
					r = left < right;
					break;
				case "<=":
					r = left <= right;
					break;
				case ">":
					r = left > right;
					break;
				default:
					r = left >= right;
					break;
				}
				left = r ? 1 : 0;
			}
			return left;
		}

		/**
		 * Left-associative, so 5-2-1 is 2.
		 */
		private double additive() throws FormulaError, NoCells {
			double left = multiplicative();
			for (;;) {
				skipSpaces();
				if (at("+")) {
					pos++;
					left += multiplicative();
				} else if (at("-")) {
					pos++;
					left -= multiplicative();
				} else {
					return left;
				}
			}
		}

		/**
		 * Division by zero gives an error string rather than an infinity.
		 */
		private double multiplicative() throws FormulaError, NoCells {
			double left = power();
			for (;;) {
				skipSpaces();
				if (at("*")) {
					pos++;
					left *= power();
				} else if (at("/")) {
					pos++;
					double right = power();
					if (right == 0) {
						throw new FormulaError("!Zero Divide");
					}
					left /= right;
				} else {
					return left;
				}
			}
		}

		/**
		 * Powers associate to the left and take signed operands: 2^3^2 is 64, and -2^2 is 4
		 * because unary binds tighter.
		 */
		private double power() throws FormulaError, NoCells {
			double left = unary();
			for (;;) {
				skipSpaces();
				if (!at("^")) {
					return left;
				}
				pos++;
				left = Math.pow(left, unary());
			}
		}

		/**
		 * Signs may repeat, e.g. --3 is 3.
		 */
		private double unary() throws FormulaError, NoCells {
			skipSpaces();
			if (at("-")) {
				pos++;
				return -unary();
			}
			if (at("+")) {
				pos++;
				return unary();
			}
			return postfix();
		}

		/**
		 * Each trailing % divides by 100: 50% is 0.5, 50%% is 0.005.
		 */
		private double postfix() throws FormulaError, NoCells {
			double v = primary();
			for (;;) {
				skipSpaces();
				if (!at("%")) {
					return v;
				}
				pos++;
				v = v / 100;
			}
		}

		private double primary() throws FormulaError, NoCells {
			skipSpaces();
			if (pos >= s.length()) {
				throw new FormulaError("!Unexpected End of Formula");
			}
			char c = s.charAt(pos);
			// A parenthesised group starts again at the lowest precedence and must close with ).
			if (c == '(') {
				pos++;
				double v = comparison();
				skipSpaces();
				expect(')');
				return v;
			}
			// A literal may start with the decimal, as in .5; a lone decimal without a digit is a
			// syntax error.
			if (Character.isDigit(c) || c == symbols.decimal) {
				int[] end = new int[1];
				char[] grouped = new char[1];
				int[] places = new int[1];
				Double v = scanNumber(s, pos, symbols, end, grouped, places);
				if (v == null) {
					throw new FormulaError("!Syntax Error, " + token());
				}
				pos = end[0];
				// Only the first grouped literal decides the grouping of the output.
				if (grouped[0] != '\0' && grouping == '\0') {
					grouping = grouped[0];
				}
				// places is -1 for integers, so they never lower the count.
				decimals = Math.max(decimals, places[0]);
				return v;
			}
			if (Character.isLetter(c) || c == '_') {
				String name = token();
				pos += name.length();
				skipSpaces();
				// A name followed by ( after optional spaces is a function call; TRUE and FALSE
				// alone are constants; any other name is a cell or a bookmark.
				if (pos < s.length() && s.charAt(pos) == '(') {
					pos++;
					return function(name);
				}
				if ("TRUE".equalsIgnoreCase(name)) {
					return 1;
				}
				if ("FALSE".equalsIgnoreCase(name)) {
					return 0;
				}
				return reference(name);
			}
			throw new FormulaError("!Syntax Error, " + token());
		}

		private void expect(char c) throws FormulaError {
			skipSpaces();
			if (pos >= s.length()) {
				throw new FormulaError("!Unexpected End of Formula");
			}
			if (s.charAt(pos) != c) {
				throw new FormulaError("!Syntax Error, " + token());
			}
			pos++;
		}

		/** A cell reference like A1, else a bookmark, else an error */
		private double reference(String name) throws FormulaError, NoCells {
			int[] cell = cellOf(name);
			// Cell names come before bookmarks, so a bookmark named like a cell such as A1 is
			// never read here.
			if (cell != null) {
				FieldContext.Cells cells = context.getCells();
				// Outside a table the whole formula is left pending instead of failing.
				if (cells == null) {
					throw new NoCells();
				}
				Double v = cells.value(cell[0], cell[1]);
				return v == null ? 0 : v;	// an empty cell counts as 0
			}
			// Bookmarks are looked up by lower-cased name, and an unknown one is reported in upper
			// case.
			String text = context.bookmarks().get(name.toLowerCase(Locale.ROOT));
			if (text == null) {
				throw new FormulaError("!Undefined Bookmark, " + name.toUpperCase(Locale.ROOT));
			}
			Double v = number(text, symbols);
			return v == null ? 0 : v;	// a bookmark without a number is 0
		}

		/** A cell reference of one or two letters and a row number, as zero-based row and column, else null */
		static int[] cellOf(String name) {
			int i = 0;
			while (i < name.length() && Character.isLetter(name.charAt(i))) {
				i++;
			}
			// No letters, more than two, or no digits is not a cell: SUM, ABOVE and A all give
			// null.
			if (i == 0 || i > 2 || i == name.length()) {
				return null;
			}
			for (int j = i; j < name.length(); j++) {
				if (!Character.isDigit(name.charAt(j))) {
					return null;
				}
			}
			int col = 0;
			for (int j = 0; j < i; j++) {
				// Letters count in base 26 with A as 1: B3 gives row 2, column 1, and AA10 gives
				// row 9, column 26.
				col = col * 26 + (Character.toUpperCase(name.charAt(j)) - 'A' + 1);
			}
			int row = Integer.parseInt(name.substring(i));
			// Row 0 is not a cell, so A0 is read as a bookmark name.
			if (row < 1) {
				return null;
			}
			return new int[] {row - 1, col - 1};
		}

		private double function(String name) throws FormulaError, NoCells {
			String upper = name.toUpperCase(Locale.ROOT);
			List<Double> args = new ArrayList<>();
			List<String> names = new ArrayList<>();
			skipSpaces();
			// An unknown function fails before its arguments are read, naming the next token, or )
			// when nothing or ) follows.
			if ("DEFINED".equals(upper) || FUNCTIONS.contains(upper)) {
				// An empty list applies the function to no arguments: SUM() is 0, while AND() is
				// an error.
				if (pos < s.length() && s.charAt(pos) == ')') {
					pos++;
					return apply(upper, args, names);
				}
			} else {
				throw new FormulaError("!Syntax Error, " + (pos < s.length() && s.charAt(pos) != ')' ? token() : ")"));
			}
			for (;;) {
				skipSpaces();
				// DEFINED takes bare names, which are never evaluated.
				if ("DEFINED".equals(upper)) {
					if (pos >= s.length()) {
						throw new FormulaError("!Unexpected End of Formula");
					}
					names.add(token());
					pos += names.get(names.size() - 1).length();
				} else if (!rangeArgument(args)) {
					args.add(comparison());
				}
				skipSpaces();
				if (pos >= s.length()) {
					throw new FormulaError("!Unexpected End of Formula");
				}
				char c = s.charAt(pos);
				// Arguments are split by the symbols' list character, not by a fixed comma.
				if (c == symbols.list) {
					pos++;
					continue;
				}
				expect(')');
				break;
			}
			return apply(upper, args, names);
		}

		/** ABOVE | BELOW | LEFT | RIGHT, or all cells from one reference to another; else false */
		private boolean rangeArgument(List<Double> args) throws FormulaError, NoCells {
			int start = pos;
			// Only a name starting with a letter can be a range or a direction.
			if (pos < s.length() && Character.isLetter(s.charAt(pos))) {
				String name = token();
				String upper = name.toUpperCase(Locale.ROOT);
				int[] from = cellOf(name);
				boolean direction = DIRECTIONS.contains(upper);
				int after = pos + name.length();
				int[] to = null;
				if (from != null) {
					// a range: A1:B2, spaces allowed around the colon
					int j = after;
					while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
						j++;
					}
					if (j < s.length() && s.charAt(j) == ':') {
						j++;
						while (j < s.length() && Character.isWhitespace(s.charAt(j))) {
							j++;
						}
						int k = j;
						while (k < s.length() && Character.isLetterOrDigit(s.charAt(k))) {
							k++;
						}
						to = cellOf(s.substring(j, k));
						if (to == null) {
							// A colon not followed by a cell name is an error naming what follows
							// it.
							throw new FormulaError("!Syntax Error, " + s.substring(j, Math.max(j + 1, k)));
						}
						after = k;
					}
				}
				// A direction keyword inside function arguments is read as cells even if a
				// bookmark has the same name.
				if (direction || to != null) {
					FieldContext.Cells cells = context.getCells();
					if (cells == null) {
						throw new NoCells();
					}
					pos = after;
					if (direction) {
						// Directions start beside the field's own cell, which is never included;
						// ABOVE walks up from the row just above.
						int row = cells.row();
						int col = cells.col();
						switch (upper) {
						case "ABOVE":
							for (int r = row - 1; r >= 0; r--) {
								add(args, cells.value(r, col));
							}
							break;
						case "BELOW":
							for (int r = row + 1; r < cells.rowCount(); r++) {
								add(args, cells.value(r, col));
							}
							break;
						case "LEFT":
							for (int c = col - 1; c >= 0; c--) {
								add(args, cells.value(row, c));
							}
							break;
						default:
							// RIGHT stops at the column count of the field's own row.
							for (int c = col + 1; c < cells.colCount(row); c++) {
								add(args, cells.value(row, c));
							}
							break;
						}
					} else {
						// Corners may come in either order: B2:A1 covers the same four cells as
						// A1:B2.
						for (int r = Math.min(from[0], to[0]); r <= Math.max(from[0], to[0]); r++) {
							for (int c = Math.min(from[1], to[1]); c <= Math.max(from[1], to[1]); c++) {
								add(args, cells.value(r, c));
							}
						}
					}
					return true;
				}
			}
			// A lone cell, a bookmark or any other name is left for the caller to read as an
			// expression, where an empty cell counts as 0.
			pos = start;
			return false;
		}

		/**
		 * Because empty cells are left out, COUNT counts only filled cells and AVERAGE divides by
		 * that count.
		 */
		private static void add(List<Double> args, Double v) {
			if (v != null) {
				args.add(v);	// an empty cell has no value: skipped
			}
		}

		/**
		 * Applies a recognised function to arguments already evaluated during parsing, so an error
		 * in an IF branch that is not chosen still ends the formula.
		 */
		private double apply(String f, List<Double> a, List<String> names) throws FormulaError {
			switch (f) {
			case "ABS":
				return Math.abs(one(a));
			case "SIGN":
				return Math.signum(one(a));
			case "INT":
				// Truncates toward zero: INT(-2.7) is -2.
				return one(a) < 0 ? Math.ceil(one(a)) : Math.floor(one(a));
			case "NOT":
				return one(a) == 0 ? 1 : 0;
			case "TRUE":
				return 1;
			case "FALSE":
				return 0;
			case "DEFINED":
				// DEFINED needs exactly one name and is 1 when a bookmark of that name exists, in
				// any case.
				if (names.size() != 1) {
					throw new FormulaError("!Syntax Error, )");
				}
				String name = names.get(0);
				return context.bookmarks().containsKey(name.toLowerCase(Locale.ROOT)) ? 1 : 0;
			case "AND":
				// AND and OR need at least one argument and treat any non-zero value as true.
				if (a.isEmpty()) {
					throw new FormulaError("!Syntax Error, )");
				}
				for (double v : a) {
					if (v == 0) {
						return 0;
					}
				}
				return 1;
			case "OR":
				if (a.isEmpty()) {
					throw new FormulaError("!Syntax Error, )");
				}
				for (double v : a) {
					if (v != 0) {
						return 1;
					}
				}
				return 0;
			case "SUM":
				double sum = 0;
				for (double v : a) {
					sum += v;
				}
				return sum;
			case "PRODUCT":
				double product = 1;
				for (double v : a) {
					product *= v;
				}
				return product;
			case "COUNT":
				return a.size();
			case "AVERAGE":
				// No non-empty values to average is reported as a division by zero.
				if (a.isEmpty()) {
					throw new FormulaError("!Zero Divide");
				}
				double total = 0;
				for (double v : a) {
					total += v;
				}
				return total / a.size();
			case "MAX":
			case "MIN":
				if (a.isEmpty()) {
					throw new FormulaError("!Syntax Error, )");
				}
				double m = a.get(0);
				for (double v : a) {
					m = "MAX".equals(f) ? Math.max(m, v) : Math.min(m, v);
				}
				return m;
			case "MOD":
				if (a.size() != 2) {
					throw new FormulaError("!Syntax Error, )");
				}
				if (a.get(1) == 0) {
					throw new FormulaError("!Zero Divide");
				}
				return a.get(0) % a.get(1);	// sign of the dividend
			case "ROUND":
				if (a.size() != 2) {
					throw new FormulaError("!Syntax Error, )");
				}
				// The places are rounded to an integer and may be negative: ROUND(2.345,2) is
				// 2.35, and ROUND(1234,-2) is 1200.
				int digits = (int) Math.round(a.get(1));
				return BigDecimal.valueOf(a.get(0)).setScale(digits, RoundingMode.HALF_UP).doubleValue();
			case "IF":
				if (a.size() != 3) {
					throw new FormulaError("!Syntax Error, )");
				}
				// Any non-zero condition picks the second argument, else the third.
				return a.get(0) != 0 ? a.get(1) : a.get(2);
			default:
				throw new FormulaError("!Syntax Error, " + f);
			}
		}

		/**
		 * Shared arity check for the single-argument functions.
		 */
		private static double one(List<Double> a) throws FormulaError {
			if (a.size() != 1) {
				throw new FormulaError("!Syntax Error, )");
			}
			return a.get(0);
		}
	}

	/** The functions recognised, all upper case. */
	static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList(
			"ABS", "AND", "AVERAGE", "COUNT", "DEFINED", "FALSE", "IF", "INT", "MAX", "MIN",
			"MOD", "NOT", "OR", "PRODUCT", "ROUND", "SIGN", "SUM", "TRUE"));

	/** Arguments naming the cells in a direction from the field's cell */
	static final Set<String> DIRECTIONS = new HashSet<>(Arrays.asList("ABOVE", "BELOW", "LEFT", "RIGHT"));
}
