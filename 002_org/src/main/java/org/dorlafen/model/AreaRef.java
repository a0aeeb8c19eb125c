/*
 * Holds a rectangular cell range as two CellRef corners, kept so that first is the top-left and
 * last is the bottom-right, and converts it to and from A1 text. parse splits off an optional
 * sheet prefix and reads one or two corners. parseUnion splits a comma list of such ranges, and
 * formatUnion writes them back. Size, containment, cell listing and resizing all come from the two
 * corners, and each new area goes through the constructor, so it stays normalized.
 */
package org.dorlafen.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An A1 area reference, eg Sheet1!A1:B2
 */
public final class AreaRef {

	private final CellRef first;
	private final CellRef last;

	public AreaRef(CellRef a, CellRef b) {
		// The first non-null sheet wins, so both corners share one sheet.
		String sheet = a.getSheet() != null? a.getSheet() : b.getSheet();
		// Corners are reordered per axis, so C1 and A3 give first A1 and last C3. The absolute
		// flags are not swapped: first keeps a's and last keeps b's.
		this.first = new CellRef(sheet, Math.min(a.getColumn(), b.getColumn()), Math.min(a.getRow(), b.getRow()), a.isAbsoluteColumn(), a.isAbsoluteRow());
		this.last = new CellRef(sheet, Math.max(a.getColumn(), b.getColumn()), Math.max(a.getRow(), b.getRow()), b.isAbsoluteColumn(), b.isAbsoluteRow());
	}


	/**
	 * Parse e.g. B2 or Sheet1!A1:B2.
	 */
	public static AreaRef parse(String ref) {
		String s = ref.trim();

		String sheet = null;
		int bang = s.lastIndexOf('!');
		if (bang >= 0) {
			// The text before the last '!' is the sheet, with its quotes and doubled quotes
			// removed.
			sheet = CellRef.unquoteSheet(s.substring(0, bang));
			s = s.substring(bang + 1);
		}

		String[] ends = s.split(":");
		if ( ends.length > 2) {
			throw new IllegalArgumentException("not an area reference: " + ref);
		}
		CellRef a = CellRef.parse( ends[0]);
		// A single reference such as B2 becomes a one-cell area whose two corners are the same
		// cell.
		CellRef b = ends.length == 2 ? CellRef.parse( ends[1]) : a;
		// Both corners get the prefix sheet, which replaces any sheet in the corner text; with no
		// prefix they get null.
		return new AreaRef(withSheet(a, sheet), withSheet(b, sheet));
	}


	private static CellRef withSheet(CellRef c, String sheet) {
		return new CellRef(sheet, c.getColumn(), c.getRow(), c.isAbsoluteColumn(), c.isAbsoluteRow());
	}

	/**
	 * Parse a possibly-parenthesised union reference, eg
	 * (Sheet1!A1:B2,Sheet1!D1:E2).
	 */
	public static List<AreaRef> parseUnion(String ref) {
		String r = ref.trim();
		// Only one outer pair of parentheses is removed.
		if (r.startsWith("(") && r.endsWith(")")) {
			r = r.substring(1, r.length() - 1);
		}
		List<AreaRef> out = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < r.length(); i++) {
			char c = r.charAt(i);
			// Each quote flips the state, so an escaped '' flips twice and leaves it as it was;
			// commas inside a quoted sheet name don't split.
			if (c == '\'') {
				quoted = !quoted;
			}
			if (c == ',' && !quoted) {
				out.add(parse(sb.toString()));
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// A trailing empty piece is skipped, so empty input returns an empty list.
		if (sb.length() > 0) {
			out.add(parse(sb.toString()));
		}
		return Collections.unmodifiableList(out);
	}

	/**
	 * Format a union of areas in the parenthesised, comma separated form.
	 */
	public static String formatUnion(List<AreaRef> areas) {
		// A single area is written without parentheses, and an empty list gives ().
		if (areas.size() == 1) {
			return areas.get(0).formatAsString();
		}
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < areas.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(areas.get(i).formatAsString());
		}
		return sb.append(')').toString();
	}


	public String getSheet() {
		return first.getSheet();
	}

	public CellRef getFirst() {
		return first;
	}

	public CellRef getLast() {
		return last;
	}

	public int getColumnCount() {
		// Both ends are inclusive, so A1:C2 has 3 columns and 2 rows.
		return last.getColumn() - first.getColumn() + 1;
	}

	public int getRowCount() {
		return last.getRow() - first.getRow() + 1;
	}

	public boolean isSingleCell() {
		return first.getColumn() == last.getColumn() && first.getRow() == last.getRow();
	}

	/**
	 * Whether (column, row) lies within the area.
	 */
	public boolean contains(int column, int row) {
		return column >= first.getColumn() && column <= last.getColumn()
				&& row >= first.getRow() && row <= last.getRow();
	}

	/**
	 * All cell references in the area, read left to right, top to bottom.
	 */
	public List<CellRef> getCells() {
		List<CellRef> cells = new ArrayList<>();
		for (int r = first.getRow(); r <= last.getRow(); r++) {
			for (int c = first.getColumn(); c <= last.getColumn(); c++) {
				// The three-argument CellRef constructor marks each cell absolute in both column
				// and row.
				cells.add(new CellRef(getSheet(), c, r));
			}
		}
		return cells;
	}

	/**
	 * This area adjusted by per-corner deltas, e.g. expand the last corner by
	 * one row to expand the area downwards.
	 */
	public AreaRef resize(int firstColumns, int firstRows, int lastColumns, int lastRows) {
		// The moved corners go through the constructor, so corners that cross are reordered. A
		// corner moved below column or row 1 makes CellRef throw. For A1:B2, resize(0, 0, 0, 1)
		// gives A1:B3.
		return new AreaRef(first.offset(firstColumns, firstRows), last.offset(lastColumns, lastRows));
	}


	public String formatAsString() {
		String sheet = getSheet() == null ? "" : CellRef.quoteSheet(getSheet()) + "!";
		return sheet + first.local() + (isSingleCell() ? "" : ":" + last.local());
	}

	/**
	 * The range with no sheet qualifier or absolute markers, eg A1:B2.
	 */
	public String formatLocal() {
		return first.getCellName()
				+ (isSingleCell() ? "" : ":" + last.getCellName());
	}

	@Override
	public String toString() {
		return formatAsString();
	}

	@Override
	public boolean equals(Object o) {
		// CellRef equality ignores the absolute flags, so $A$1:B2 equals A1:$B$2.
		return o instanceof AreaRef
				&& first.equals(((AreaRef) o).first)
				&& last.equals(((AreaRef) o).last);
	}

	@Override
	public int hashCode() {
		return 31 * first.hashCode() + last.hashCode();
	}
}
