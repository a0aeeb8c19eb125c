package org.dorlafen.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An A1 cell reference, eg Sheet1!$A$1.
 */
public final class CellRef {

	/**
	 * Groups 1 and 3 capture the optional '$' markers, group 2 the 1 to 3 column letters and group
	 * 4 the 1 to 7 row digits.
	 */
	private static final Pattern A1 = Pattern.compile("(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]{1,7})");

	private final String sheet;
	private final int column;
	private final int row;
	private final boolean absoluteColumn;
	private final boolean absoluteRow;

	public CellRef(String sheet, int column, int row, boolean absoluteColumn, boolean absoluteRow) {
		// Columns and rows are 1-based. Zero or negative values are rejected.
		if (column < 1 || row < 1) {
			throw new IllegalArgumentException("column " + column + ", row " + row);
		}
		this.sheet = sheet;
		this.column = column;
		this.row = row;
		this.absoluteColumn = absoluteColumn;
		this.absoluteRow = absoluteRow;
	}

	public CellRef(String sheet, int column, int row) {
		// This form always makes an absolute reference.
		this(sheet, column, row, true, true);
	}

	/**
	 * Parse a cell reference, eg B2 or Sheet1!$B$2.
	 */
	public static CellRef parse(String ref) {
		String s = ref.trim();

		String sheet = null;
		int bang = s.lastIndexOf('!');
		if (bang >= 0) {
			sheet = unquoteSheet(s.substring(0, bang));
			s = s.substring(bang + 1);
		}

		Matcher m = A1.matcher(s);
		if (!m.matches()) {
			throw new IllegalArgumentException("not an A1 cell reference: " + ref);
		}
		// A row of 0 passes the pattern but is rejected by the constructor.
		return new CellRef(sheet, columnNumber(m.group(2)), Integer.parseInt(m.group(4)),
				!m.group(1).isEmpty(), !m.group(3).isEmpty());
	}


	public String getSheet() {
		return sheet;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public boolean isAbsoluteColumn() {
		return absoluteColumn;
	}

	public boolean isAbsoluteRow() {
		return absoluteRow;
	}

	/**
	 * This reference moved by the given deltas.
	 */
	public CellRef offset(int columns, int rows) {
		// The absolute flags are kept. This throws if the result falls below 1.
		return new CellRef(sheet, column + columns, row + rows, absoluteColumn, absoluteRow);
	}

	/**
	 * The reference without absolute markers or sheet qualifier, eg B2,
	 * Z99, AA3.
	 */
	public String getCellName() {
		return columnName(column) + row;
	}

	/** Local reference without the sheet qualifier, eg $B$2. */
	String local() {
		return (absoluteColumn ? "$" : "") + columnName(column)
				+ (absoluteRow ? "$" : "") + row;
	}

	public String formatAsString() {
		return (sheet == null ? "" : quoteSheet(sheet) + "!") + local();
	}

	@Override
	public String toString() {
		return formatAsString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CellRef)) {
			return false;
		}
		CellRef c = (CellRef) o;
		// Absolute flags are not compared, and hashCode matches that.
		return column == c.column && row == c.row
				&& (sheet == null ? c.sheet == null : sheet.equals(c.sheet));
	}

	@Override
	public int hashCode() {
		return 31 * (31 * column + row) + (sheet == null ? 0 : sheet.hashCode());
	}


	/**
	 * A 1-based column number to letters: 1 to A, 26 to Z, 27 to AA.
	 */
	public static String columnName(int column) {
		StringBuilder sb = new StringBuilder();
		// Base 26 with no zero digit, hence the c - 1. For example, 28: (27 % 26) gives 'B', then
		// c becomes 1, which gives 'A', so the result is AB. Zero or a negative value gives "".
		for (int c = column; c > 0; c = (c - 1) / 26) {
			sb.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return sb.toString();
	}

	/**
	 * Column letters to a 1-based number: A to 1, Z to 26, AA to 27.
	 */
	public static int columnNumber(String letters) {
		int c = 0;
		for (int i = 0; i < letters.length(); i++) {
			// Letters are matched without regard to case. For example, AB gives 1 * 26 + 2 = 28.
			// Input is not checked for non-letters.
			c = c * 26 + (Character.toUpperCase(letters.charAt(i)) - 'A' + 1);
		}
		return c;
	}

	/**
	 * Parse a (column, row) pair from a cell reference such as B2, or null
	 * if it isn't one.
	 */
	public static int[] cellName(String name) {
		// This returns null instead of throwing. A row of 0 is accepted here, since no CellRef is
		// built.
		if (name == null) {
			return null;
		}
		Matcher m = A1.matcher(name.trim());
		if (!m.matches()) {
			return null;
		}
		return new int[] { columnNumber(m.group(2)), Integer.parseInt(m.group(4)) };
	}

	/**
	 * Quote a sheet name when a reference writer needs it.
	 */
	public static String quoteSheet(String name) {
		// A name stays unquoted only if it looks like an identifier and can't be read as an A1 or
		// R1C1 reference or a boolean. For example, A1 and true get quoted.
		if (name.matches("[A-Za-z_\\u0080-\\uFFFF][A-Za-z0-9_.\\u0080-\\uFFFF]*")
				&& !name.matches("(?i)[A-Z]{1,3}[0-9]+|R[0-9]*C[0-9]*|R|C|TRUE|FALSE")) {
			return name;
		}
		// Embedded quotes are doubled: it's becomes 'it''s'.
		return "'" + name.replace("'", "''") + "'";
	}

	/**
	 * Remove the single quotes from a quoted sheet name, unescaping ''.
	 */
	public static String unquoteSheet(String s) {
		// Quotes are removed only when both ends have one. A lone "'" is returned as is.
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
			return s.substring(1, s.length() - 1).replace("''", "'");
		}
		return s;
	}
}
