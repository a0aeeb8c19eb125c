package org.dorlafen.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.SpreadsheetML.SharedStrings;
import org.docx4j.openpackaging.parts.SpreadsheetML.Styles;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.xlsx4j.org.apache.poi.ss.usermodel.BuiltinFormats;
import org.xlsx4j.sml.CTCalcPr;
import org.xlsx4j.sml.CTNumFmt;
import org.xlsx4j.sml.CTRElt;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTSheetDimension;
import org.xlsx4j.sml.CTXf;
import org.xlsx4j.sml.CTXstringWhitespace;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.SheetData;
import org.xlsx4j.sml.Workbook;
import org.xlsx4j.sml.Worksheet;

/**
 * The cells of one worksheet: read and write values by 1-based column and row. Strings are
 * written inline; shared strings are read. Number formats come from the workbook's styles.
 */
public final class SheetCells {

	private final SpreadsheetMLPackage workbook;
	private final WorksheetPart part;
	private final String name;

	public SheetCells(SpreadsheetMLPackage workbook, WorksheetPart part, String name) {
		this.workbook = workbook;
		this.part = part;
		this.name = name;
	}

	/** The named worksheet's cells, or null when the workbook has no such worksheet. */
	public static SheetCells of(SpreadsheetMLPackage workbook, String sheet) throws Docx4JException {
		WorkbookPart wb = workbook.getWorkbookPart();
		for (Sheet s : wb.getContents().getSheets().getSheet()) {
			if (s.getName().equals(sheet)) {
				Part p = wb.getRelationshipsPart().getPart(s.getId());
				return p instanceof WorksheetPart ? new SheetCells(workbook, (WorksheetPart) p, s.getName()) : null;
			}
		}
		return null;
	}

	/** The workbook's worksheets, in the order the workbook lists them. */
	public static List<WorksheetPart> worksheets(SpreadsheetMLPackage workbook) throws Docx4JException {
		List<WorksheetPart> out = new ArrayList<>();
		WorkbookPart wb = workbook.getWorkbookPart();
		for (Sheet s : wb.getContents().getSheets().getSheet()) {
			Part p = wb.getRelationshipsPart().getPart(s.getId());
			if (p instanceof WorksheetPart) out.add((WorksheetPart) p);
		}
		return out;
	}

	/** Whether the cell holds a number (a formula's cached number included). */
	public static boolean isNumber(Cell c) {
		if (c == null || c.getV() == null || c.getV().trim().isEmpty()) return false;
		if (c.getT() != null && c.getT() != STCellType.N) return false;
		try {
			Double.parseDouble(c.getV().trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean hasFormula(Cell c) {
		return c != null && c.getF() != null;
	}

	/** Whether any worksheet of the workbook holds a formula. */
	public static boolean hasFormulas(SpreadsheetMLPackage workbook) throws Docx4JException {
		for (WorksheetPart w : worksheets(workbook)) {
			for (Row r : w.getContents().getSheetData().getRow()) {
				for (Cell c : r.getC()) {
					if (c.getF() != null) return true;
				}
			}
		}
		return false;
	}

	/** Asks the application opening the workbook to recalculate every formula. */
	public static void setFullCalcOnLoad(SpreadsheetMLPackage workbook) throws Docx4JException {
		Workbook wb = workbook.getWorkbookPart().getContents();
		if (wb.getCalcPr() == null) {
			CTCalcPr calc = new CTCalcPr();
			calc.setParent(wb);
			wb.setCalcPr(calc);
		}
		wb.getCalcPr().setFullCalcOnLoad(true);
	}

	/** A cell's number format as a chart's number cache states it: General where there is none. */
	public static String chartFormatCode(String formatCode) {
		return formatCode == null || formatCode.isEmpty() ? "General" : formatCode;
	}

	/** A number as text, without a trailing ".0" or an exponent: 3 for 3.0, 0.25 for 0.25. */
	public static String numberText(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) return Double.toString(d);
		String s = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		return "-0".equals(s) ? "0" : s;
	}

	public SpreadsheetMLPackage getWorkbook() {
		return workbook;
	}

	public WorksheetPart getPart() {
		return part;
	}

	public String getName() {
		return name;
	}

	/** The cell, or null where the sheet holds none. */
	public Cell getCell(int col, int row) throws Docx4JException {
		Row r = row(row, false);
		if (r == null) return null;
		String ref = CellRef.columnName(col) + row;
		for (Cell c : r.getC()) {
			if (ref.equals(c.getR())) return c;
		}
		return null;
	}

	/** The cell, made (with its row) where the sheet holds none. */
	public Cell cell(int col, int row) throws Docx4JException {
		Cell c = getCell(col, row);
		if (c != null) return c;
		Row r = row(row, true);
		c = new Cell();
		c.setR(CellRef.columnName(col) + row);
		c.setParent(r);
		int i = 0;
		while (i < r.getC().size() && column(r.getC().get(i)) < col) i++;
		r.getC().add(i, c);
		return c;
	}

	/** The cell's value as text: a string, or the number, error or boolean as written; null when empty. */
	public String getText(Cell c) throws Docx4JException {
		if (c == null) return null;
		if (c.getT() == STCellType.INLINE_STR) return text(c.getIs());
		if (c.getV() == null) return null;
		if (c.getT() == STCellType.S) {
			SharedStrings ss = workbook.getWorkbookPart().getSharedStrings();
			int i = Integer.parseInt(c.getV().trim());
			return ss == null || i < 0 || i >= ss.getContents().getSi().size() ? null
					: text(ss.getContents().getSi().get(i));
		}
		if (c.getT() == STCellType.B) return "1".equals(c.getV().trim()) ? "TRUE" : "FALSE";
		return c.getV();
	}

	/** The number format of the cell's style; General where it has none. */
	public String getFormatCode(Cell c) throws Docx4JException {
		Styles styles = workbook.getWorkbookPart().getStylesPart();
		if (c == null || styles == null) return "General";
		CTXf xf = styles.getXfByIndex(c.getS());
		long id = xf == null || xf.getNumFmtId() == null ? 0 : xf.getNumFmtId();
		if (styles.getContents().getNumFmts() != null) {
			for (CTNumFmt f : styles.getContents().getNumFmts().getNumFmt()) {
				if (f.getNumFmtId() == id) return f.getFormatCode();
			}
		}
		String builtin = BuiltinFormats.getBuiltinFormat((int) id);
		return builtin == null ? "General" : builtin;
	}

	public void setNumber(int col, int row, double value) throws Docx4JException {
		Cell c = blank(col, row);
		c.setV(numberText(value));
	}

	public void setString(int col, int row, String value) throws Docx4JException {
		Cell c = blank(col, row);
		c.setT(STCellType.INLINE_STR);
		CTRst is = new CTRst();
		CTXstringWhitespace t = new CTXstringWhitespace();
		t.setValue(value);
		if (!value.equals(value.trim())) t.setSpace("preserve");
		t.setParent(is);
		is.setT(t);
		is.setParent(c);
		c.setIs(is);
	}

	/** An error value such as #N/A. */
	public void setError(int col, int row, String code) throws Docx4JException {
		Cell c = blank(col, row);
		c.setT(STCellType.E);
		c.setV(code);
	}

	/** Empties the cell, keeping its style. */
	public void clear(int col, int row) throws Docx4JException {
		Cell c = getCell(col, row);
		if (c != null) empty(c);
	}

	/** Deletes the moving block's row {@code row}: the rows below it in the block move up by one. */
	public void deleteRow(AreaRef moving, int row) throws Docx4JException {
		int c0 = moving.getFirst().getColumn(), c1 = moving.getLast().getColumn();
		int last = moving.getLast().getRow();
		for (int r = row; r <= last; r++) {
			for (int c = c0; c <= c1; c++) {
				move(r < last ? getCell(c, r + 1) : null, c, r);
			}
		}
	}

	/** Deletes the moving block's column {@code col}: the columns right of it in the block move left by one. */
	public void deleteColumn(AreaRef moving, int col) throws Docx4JException {
		int r0 = moving.getFirst().getRow(), r1 = moving.getLast().getRow();
		int last = moving.getLast().getColumn();
		for (int c = col; c <= last; c++) {
			for (int r = r0; r <= r1; r++) {
				move(c < last ? getCell(c + 1, r) : null, c, r);
			}
		}
	}

	/** Sorts rows and cells, drops empty rows' stale spans, and sets the dimension to the used area. */
	public void tidy() throws Docx4JException {
		Worksheet ws = part.getContents();
		List<Row> rows = sheetData().getRow();
		rows.sort(Comparator.comparingLong(r -> r.getR() == null ? 0 : r.getR()));
		int minC = Integer.MAX_VALUE, maxC = 0, minR = Integer.MAX_VALUE, maxR = 0;
		for (Row r : rows) {
			r.getC().sort(Comparator.comparingInt(SheetCells::column));
			r.getSpans().clear();
			if (r.getC().isEmpty()) continue;
			int first = column(r.getC().get(0)), lastC = column(r.getC().get(r.getC().size() - 1));
			r.getSpans().add(first + ":" + lastC);
			minC = Math.min(minC, first);
			maxC = Math.max(maxC, lastC);
			if (r.getR() == null) continue;
			minR = (int) Math.min(minR, r.getR());
			maxR = (int) Math.max(maxR, r.getR());
		}
		if (ws.getDimension() == null) {
			CTSheetDimension d = new CTSheetDimension();
			d.setParent(ws);
			ws.setDimension(d);
		}
		ws.getDimension().setRef(maxR == 0 ? "A1"
				: new AreaRef(new CellRef(null, minC, minR), new CellRef(null, maxC, maxR)).formatLocal());
	}

	private SheetData sheetData() throws Docx4JException {
		return part.getContents().getSheetData();
	}

	private Row row(int row, boolean make) throws Docx4JException {
		List<Row> rows = sheetData().getRow();
		int i = 0;
		for (; i < rows.size(); i++) {
			Row r = rows.get(i);
			if (r.getR() != null && r.getR() == row) return r;
			if (r.getR() != null && r.getR() > row) break;
		}
		if (!make) return null;
		Row r = new Row();
		r.setR((long) row);
		r.setParent(sheetData());
		rows.add(i, r);
		return r;
	}

	/** The cell, emptied of its value and type, for a new value. */
	private Cell blank(int col, int row) throws Docx4JException {
		Cell c = cell(col, row);
		empty(c);
		return c;
	}

	private static void empty(Cell c) {
		c.setV(null);
		c.setF(null);
		c.setIs(null);
		c.setT(null);
	}

	/** Puts {@code from}'s value, formula and style at (col,row), removing what was there; a null from empties it. */
	private void move(Cell from, int col, int row) throws Docx4JException {
		Cell to = getCell(col, row);
		if (from == null) {
			if (to != null) {
				Row r = (Row) to.getParent();
				r.getC().remove(to);
				if (r.getC().isEmpty()) sheetData().getRow().remove(r);
			}
			return;
		}
		to = cell(col, row);
		to.setV(from.getV());
		to.setF(from.getF());
		to.setIs(from.getIs());
		to.setT(from.getT());
		to.setS(from.getS() == 0 ? null : from.getS());
	}

	private static int column(Cell c) {
		String r = c.getR();
		if (r == null) return 0;
		int i = 0;
		while (i < r.length() && Character.isLetter(r.charAt(i))) i++;
		return CellRef.columnNumber(r.substring(0, i));
	}

	private static String text(CTRst rst) {
		if (rst == null) return null;
		if (rst.getT() != null) return rst.getT().getValue();
		StringBuilder b = new StringBuilder();
		for (CTRElt run : rst.getR()) {
			if (run.getT() != null && run.getT().getValue() != null) b.append(run.getT().getValue());
		}
		return b.toString();
	}
}
