/*
 * Tests table helpers. CellMargins picks each margin side from the logical start and end or the
 * physical left and right. TableRules checks, and can restore, the rule that a cell's content ends
 * with a paragraph, looking through nested tables, content controls and alternate content.
 */
package org.docx4j.model.table;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import org.docx4j.XmlUtils;
import org.docx4j.mce.AlternateContent;
import org.docx4j.wml.CTTblCellMar;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.TcMar;
import org.junit.jupiter.api.Test;

class TableRulesTest {

	static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

	/**
	 * Makes a dxa width; a null value leaves w unset.
	 */
	static TblWidth width(Integer w) {
		TblWidth t = new TblWidth();
		t.setW(w == null ? null : BigInteger.valueOf(w));
		t.setType("dxa");
		return t;
	}

	@Test
	void cellMarginsPreferTheLogicalSide() throws Exception {
		CTTblCellMar mar = new CTTblCellMar();
		// Start has a value, so it wins over left. End has no value, so right's 70 is used.
		mar.setStart(width(100));
		mar.setLeft(width(50));
		mar.setEnd(width(null));
		mar.setRight(width(70));
		assertEquals(BigInteger.valueOf(100), CellMargins.left(mar).getW());
		assertEquals(BigInteger.valueOf(70), CellMargins.right(mar).getW());
		TcMar tcMar = new TcMar();
		tcMar.setLeft(width(30));
		// A TcMar with only left set still gives that left.
		assertEquals(BigInteger.valueOf(30), CellMargins.left(tcMar).getW());
		// A null margin set gives null.
		assertNull(CellMargins.right((CTTblCellMar) null));
	}

	@Test
	void cellsEndWithAParagraph() throws Exception {
		Tbl tbl = (Tbl) XmlUtils.unmarshalString("<w:tbl " + W + "><w:tr><w:tc><w:tbl><w:tr><w:tc><w:p/></w:tc></w:tr></w:tbl></w:tc>"
				+ "<w:tc><w:sdt><w:sdtContent><w:p/></w:sdtContent></w:sdt></w:tc></w:tr></w:tbl>");
		Tc first = (Tc) XmlUtils.unwrap(((org.docx4j.wml.Tr) tbl.getContent().get(0)).getContent().get(0));
		Tc second = (Tc) XmlUtils.unwrap(((org.docx4j.wml.Tr) tbl.getContent().get(0)).getContent().get(1));
		// The first cell ends with a nested table, so the check fails. endWithParagraph then adds
		// a paragraph and returns true, and the check passes after that.
		assertFalse(TableRules.endsWithParagraph(first));
		assertTrue(TableRules.endWithParagraph(first));
		assertTrue(TableRules.endsWithParagraph(first));
		// The second cell's paragraph inside a content control counts as its last paragraph, so
		// endWithParagraph adds nothing and returns false.
		assertTrue(TableRules.endsWithParagraph(second));
		assertFalse(TableRules.endWithParagraph(second));
		// the branch a reader picks decides for alternate content
		AlternateContent ac = (AlternateContent) XmlUtils.unmarshalString("<mc:AlternateContent " + W
				+ " xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\"><mc:Fallback><w:p/></mc:Fallback></mc:AlternateContent>");
		Tc third = new Tc();
		third.getContent().add(ac);
		// The paragraph inside the Fallback branch counts as the cell's last paragraph.
		assertTrue(TableRules.endsWithParagraph(third));
	}
}
