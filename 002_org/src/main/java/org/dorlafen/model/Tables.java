package org.dorlafen.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.TablePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.relationships.Relationship;
import org.xlsx4j.sml.CTAutoFilter;
import org.xlsx4j.sml.CTTable;
import org.xlsx4j.sml.CTTableColumn;
import org.xlsx4j.sml.CTTableColumns;
import org.xlsx4j.sml.CTTableStyleInfo;
import org.xlsx4j.sml.Worksheet;

/**
 * Helper functions for table parts.
 */
public final class Tables {

	private Tables() {
	}


	/**
	 * All table parts on the sheet.
	 */
	public static List<TablePart> of(WorksheetPart sheet) {
		List<TablePart> out = new ArrayList<>();
		// A sheet with no relationships part has no tables, so the result is an empty list.
		if (sheet.getRelationshipsPart() == null) {
			return out;
		}
		for (Relationship r : sheet.getRelationshipsPart().getRelationships().getRelationship()) {
			Part p = sheet.getRelationshipsPart().getPart(r);
			if (p instanceof TablePart) {
				out.add((TablePart) p);
			}
		}
		return out;
	}

	/**
	 * The table whose area wholly contains this cell area, or null.
	 */
	public static TablePart containing(WorksheetPart sheet, AreaRef area) throws Docx4JException {
		for (TablePart t : of(sheet)) {
			AreaRef ref = getRef(t);
			// Areas are rectangles, so containing both corners means containing the whole area.
			// The first match in relationship order wins.
			if (ref.contains(area.getFirst().getColumn(), area.getFirst().getRow())
					&& ref.contains(area.getLast().getColumn(), area.getLast().getRow())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * The area of a table part.
	 */
	public static AreaRef getRef(TablePart table) throws Docx4JException {
		return AreaRef.parse(table.getContents().getRef());
	}


	/**
	 * Create a table part for the area, add its relationship and the
	 * worksheet's link to it, and name its columns.
	 */
	public static TablePart create(SheetCells cells, AreaRef ref, Random ids) throws Docx4JException {
		WorksheetPart sheet = cells.getPart();
		// Ids and names are unique across the workbook, so every sheet is scanned. Names are
		// compared case-insensitively.
		long id = 0;
		Set<String> names = new HashSet<>();
		for (WorksheetPart w : SheetCells.worksheets(cells.getWorkbook())) {
			for (TablePart t : of(w)) {
				CTTable ct = t.getContents();
				id = Math.max(id, ct.getId());
				if (ct.getName() != null) {
					names.add(ct.getName().toLowerCase(Locale.ROOT));
				}
				if (ct.getDisplayName() != null) {
					names.add(ct.getDisplayName().toLowerCase(Locale.ROOT));
				}
				// Overlap is checked only against tables on the target sheet.
				if (w == sheet && overlap(getRef(t), ref)) {
					throw new IllegalStateException("a table can't overlap another ("
							+ ct.getName() + ", " + ct.getRef() + ")");
				}
			}
		}
		// The new id is one above the highest, eg 1 and 3 give 4. With no tables it is 1.
		id++;
		int n = 1;
		// This takes the lowest free TableN, so Table1 and Table3 give Table2.
		while (names.contains(("Table" + n).toLowerCase(Locale.ROOT))) {
			n++;
		}
		String name = "Table" + n;

		// 1. The table markup
		org.xlsx4j.sml.CTTable t = new org.xlsx4j.sml.CTTable();
		t.setId(id);
		// docx4j's sml table classes hold no xr:uid or mc:Ignorable: tables are written without them
		t.setName(name);
		t.setDisplayName(name);
		// Table and filter refs carry no sheet or '$' markers.
		t.setRef(ref.formatLocal());
		t.setTotalsRowShown(false);

		// The auto-filter mirrors the ref
		CTAutoFilter af = new CTAutoFilter();
		af.setRef(ref.formatLocal());
		af.setParent(t);
		t.setAutoFilter(af);

		// Column names are assigned by nameColumns, from the header row cells
		CTTableColumns cols = new CTTableColumns();
		cols.setParent(t);
		for (int i = 0; i < ref.getColumnCount(); i++) {
			CTTableColumn c = new CTTableColumn();
			// Column ids are 1-based in order. Names stay empty until nameColumns fills them.
			c.setId(i + 1);
			c.setName("");
			c.setParent(cols);
			cols.getTableColumn().add(c);
		}
		cols.setCount((long) ref.getColumnCount());
		t.setTableColumns(cols);

		CTTableStyleInfo style = new CTTableStyleInfo();
		style.setName("TableStyleMedium2");
		style.setShowFirstColumn(false);
		style.setShowLastColumn(false);
		style.setShowRowStripes(true);
		style.setShowColumnStripes(false);
		style.setParent(t);
		t.setTableStyleInfo(style);

		// 2. The part
		TablePart part;
		try {
			int i = 1;
			// Part names are probed from table1 up, so a gap left by a removed table is reused.
			while (cells.getWorkbook().getParts().get(new PartName("/xl/tables/table" + i + ".xml")) != null) {
				i++;
			}
			part = new TablePart(new PartName("/xl/tables/table" + i + ".xml"));
		} catch (org.docx4j.openpackaging.exceptions.InvalidFormatException e) {
			throw new Docx4JException(e.getMessage(), e);
		}
		part.setJaxbElement(t);
		// The relationship must exist first, because the worksheet's tablePart entry refers to its
		// id.
		Relationship r = sheet.addTargetPart(part);

		// 3. The worksheet's link to the table
		Worksheet ws = sheet.getContents();
		org.xlsx4j.sml.CTTableParts tps = ws.getTableParts();
		if (tps == null) {
			tps = new org.xlsx4j.sml.CTTableParts();
			tps.setParent(ws);
			ws.setTableParts(tps);
		}
		org.xlsx4j.sml.CTTablePart tp = new org.xlsx4j.sml.CTTablePart();
		tp.setId(r.getId());
		tp.setParent(tps);
		tps.getTablePart().add(tp);
		tps.setCount((long) tps.getTablePart().size());

		// 4. Name the columns from the header row cells
		nameColumns(part, cells);

		return part;
	}

	private static boolean overlap(AreaRef x, AreaRef y) {
		// Inclusive intervals on both axes, so areas that share an edge cell overlap. Sheets are
		// ignored.
		return x.getFirst().getColumn() <= y.getLast().getColumn()
				&& y.getFirst().getColumn() <= x.getLast().getColumn()
				&& x.getFirst().getRow() <= y.getLast().getRow()
				&& y.getFirst().getRow() <= x.getLast().getRow();
	}

	/**
	 * Ids come from the caller's Random, so a seeded Random gives repeatable uids.
	 */
	static String guid(Random ids) {
		return "{" + new UUID(ids.nextLong(), ids.nextLong()).toString()
				.toUpperCase(Locale.ROOT) + "}";
	}


	/**
	 * Whether the table has exactly one header row and no totals row, so it
	 * can be resized.
	 */
	public static boolean canResize(TablePart table) throws Docx4JException {
		org.xlsx4j.sml.CTTable t = table.getContents();
		return t.getHeaderRowCount() == 1 && t.getTotalsRowCount() == 0;
	}

	/**
	 * Resize the table to the area: ref and autoFilter ref, matching column
	 * count, then rename the columns.
	 */
	public static void setRef(TablePart table, AreaRef ref, SheetCells cells) throws Docx4JException {
		org.xlsx4j.sml.CTTable t = table.getContents();
		t.setRef(ref.formatLocal());
		if (t.getAutoFilter() != null) {
			t.getAutoFilter().setRef(ref.formatLocal());
		}
		CTTableColumns cols = t.getTableColumns();
		List<CTTableColumn> list = cols.getTableColumn();
		// Columns are trimmed or added at the end, so the leading columns keep their ids.
		while (list.size() > ref.getColumnCount()) {
			list.remove(list.size() - 1);
		}
		while (list.size() < ref.getColumnCount()) {
			long id = 0;
			for (CTTableColumn c : list) {
				id = Math.max(id, c.getId());
			}
			CTTableColumn c = new CTTableColumn();
			// New ids are one above the current highest.
			c.setId(id + 1);
			c.setName("");
			c.setParent(cols);
			list.add(c);
		}
		cols.setCount((long) list.size());
		nameColumns(table, cells);
	}

	/**
	 * Remove a column from a table and make the ref one column narrower.
	 */
	public static void removeColumn(TablePart table, int position, SheetCells cells)
			throws Docx4JException {
		org.xlsx4j.sml.CTTable t = table.getContents();
		// The column is removed before setRef. Otherwise setRef's trim would drop the last column
		// instead of the one at position.
		AreaRef ref = getRef(table).resize(0, 0, -1, 0);
		t.getTableColumns().getTableColumn().remove(position);
		setRef(table, ref, cells);
	}

	/**
	 * (Re)name table columns from the first row of the table, suffix to
	 * keep names unique.
	 */
	public static void nameColumns(TablePart table, SheetCells cells) throws Docx4JException {
		org.xlsx4j.sml.CTTable t = table.getContents();
		AreaRef ref = getRef(table);
		// Tables without a header row keep their column names.
		if (t.getHeaderRowCount() == 0) {
			return;
		}
		int row = ref.getFirst().getRow();
		Set<String> taken = new HashSet<>();
		List<CTTableColumn> list = t.getTableColumns().getTableColumn();
		for (int i = 0; i < list.size(); i++) {
			int column = ref.getFirst().getColumn() + i;
			String text = cells.getText(cells.getCell(column, row));
			if (text != null && SheetCells.isNumber(cells.getCell(column, row))) {
				text = SheetCells.numberText(Double.parseDouble(text));
			}
			// A missing or empty header becomes ColumnN, with N as the 1-based position in the
			// table.
			String name = text != null && !text.isEmpty() ? text : "Column" + (i + 1);
			// Uniqueness ignores case, and the suffix starts at 2. For example, Name then name
			// gives name2.
			if (taken.contains(name.toLowerCase(Locale.ROOT))) {
				int n = 2;
				while (taken.contains((name + n).toLowerCase(Locale.ROOT))) {
					n++;
				}
				name = name + n;
			}
			// Generated or suffixed names are written back, so the header cell always matches the
			// column name.
			if (text == null || !name.equals(text)) {
				cells.setString(column, row, name);
			}
			taken.add(name.toLowerCase(Locale.ROOT));
			list.get(i).setName(name);
		}
	}
}
