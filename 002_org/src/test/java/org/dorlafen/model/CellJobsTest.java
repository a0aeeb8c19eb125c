package org.dorlafen.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Random;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.TablePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.junit.jupiter.api.Test;

/** Cell and area references, worksheet cells and tables. */
class CellJobsTest {

	@Test
	void parsesFormatsAndResizesReferences() {
		AreaRef a = AreaRef.parse("'My Sheet'!$B$2:$D$5");
		assertEquals("My Sheet", a.getSheet());
		assertEquals(3, a.getColumnCount());
		assertEquals("'My Sheet'!$B$2:$D$6", a.resize(0, 0, 0, 1).formatAsString());
		assertEquals("AB", CellRef.columnName(28));
		assertEquals(28, CellRef.columnNumber("ab"));
		assertThrows(IllegalArgumentException.class, () -> new CellRef(null, 0, 1));
	}

	@Test
	void writesCellsAndKeepsATableInStep() throws Exception {
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
		WorksheetPart ws = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Data", 1);
		SheetCells cells = SheetCells.of(pkg, "Data");
		cells.setString(1, 1, "Name");
		cells.setNumber(2, 1, 2024);
		cells.setString(3, 1, "Name");
		cells.setNumber(1, 2, 1.5);
		cells.setError(2, 2, "#N/A");
		cells.tidy();
		assertEquals("A1:C2", ws.getContents().getDimension().getRef());
		assertEquals("1.5", cells.getText(cells.getCell(1, 2)));
		assertEquals("General", cells.getFormatCode(cells.getCell(1, 2)));

		TablePart t = Tables.create(cells, AreaRef.parse("A1:C2"), new Random(1));
		// Header names come from the first row: numbers as text, a repeat gets a suffix.
		assertEquals("2024", t.getContents().getTableColumns().getTableColumn().get(1).getName());
		assertEquals("Name2", t.getContents().getTableColumns().getTableColumn().get(2).getName());
		assertEquals("Name2", cells.getText(cells.getCell(3, 1)));
		assertEquals(t, Tables.containing(ws, AreaRef.parse("B2")));

		// Deleting column B of the block moves C to B and leaves C empty.
		cells.deleteColumn(AreaRef.parse("B1:C2"), 2);
		assertEquals("Name2", cells.getText(cells.getCell(2, 1)));
		assertNull(cells.getCell(3, 1));
		assertThrows(IllegalStateException.class, () -> Tables.create(cells, AreaRef.parse("B2:B3"), new Random(2)));
	}

	@Test
	void tidiesASheetWithARowWithoutItsNumber() throws Exception {
		SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();
		WorksheetPart ws = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Data", 1);
		SheetCells cells = SheetCells.of(pkg, "Data");
		cells.setString(1, 1, "a");
		cells.setString(2, 2, "b");
		org.xlsx4j.sml.Row unnumbered = ws.getContents().getSheetData().getRow().get(1);
		unnumbered.setR(null);
		cells.tidy();
		assertEquals("2:2", unnumbered.getSpans().get(0));
	}
}
