/*
 * Runs the preprocessing steps on small packages built from body XML and checks the marshalled
 * main document or its content list: spacing after floating tables, field hyperlink styles, form
 * check boxes, and joining paragraphs whose mark is hidden.
 */
package org.docx4j.convert.out.common.preprocess;

import static org.docx4j.TestPackages.W;
import static org.docx4j.TestPackages.pkg;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.Style;
import org.junit.jupiter.api.Test;

class PreprocessTest {

	/**
	 * Marshals only the main document part, so text in the styles part never shows up in these
	 * string checks.
	 */
	static String xml(WordprocessingMLPackage pkg) {
		return XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement());
	}

	@Test
	void autoSpacingAfterFloatingTable() throws Exception {
		// w:tblpPr makes the table floating; the paragraph after it asks for automatic spacing
		// before, which the step replaces with an explicit zero and turns off.
		WordprocessingMLPackage pkg = pkg("<w:tbl><w:tblPr><w:tblpPr w:vertAnchor=\"text\"/></w:tblPr><w:tr><w:tc><w:p/></w:tc></w:tr></w:tbl>"
				+ "<w:p><w:pPr><w:spacing w:beforeAutospacing=\"1\"/></w:pPr><w:r><w:t>after</w:t></w:r></w:p>");
		AutoSpacingAfterFloatingTable.process(pkg);
		P p = (P) pkg.getMainDocumentPart().getContent().get(1);
		assertEquals(BigInteger.ZERO, p.getPPr().getSpacing().getBefore());
		assertNotEquals(Boolean.TRUE, p.getPPr().getSpacing().isBeforeAutospacing());
	}

	@Test
	void autoSpacingFromTheParagraphStyleAfterFloatingTable() throws Exception {
		// Here the automatic spacing comes only from the paragraph style Auto, yet the step still
		// writes before=0 on the paragraph.
		WordprocessingMLPackage pkg = pkg("<w:tbl><w:tblPr><w:tblpPr w:vertAnchor=\"text\"/></w:tblPr><w:tr><w:tc><w:p/></w:tc></w:tr></w:tbl>"
				+ "<w:p><w:pPr><w:pStyle w:val=\"Auto\"/></w:pPr><w:r><w:t>after</w:t></w:r></w:p>");
		addStyle(pkg, "<w:style " + W + " w:type=\"paragraph\" w:styleId=\"Auto\"><w:pPr><w:spacing w:beforeAutospacing=\"1\"/></w:pPr></w:style>");
		AutoSpacingAfterFloatingTable.process(pkg);
		P p = (P) pkg.getMainDocumentPart().getContent().get(1);
		assertEquals(BigInteger.ZERO, p.getPPr().getSpacing().getBefore());
	}

	@Test
	void directAutoSpacingOffOutweighsTheStyleAfterFloatingTable() throws Exception {
		// Direct beforeAutospacing="0" overrides the style's "1", so the direct before of 240
		// stays.
		WordprocessingMLPackage pkg = pkg("<w:tbl><w:tblPr><w:tblpPr w:vertAnchor=\"text\"/></w:tblPr><w:tr><w:tc><w:p/></w:tc></w:tr></w:tbl>"
				+ "<w:p><w:pPr><w:pStyle w:val=\"Auto\"/><w:spacing w:before=\"240\" w:beforeAutospacing=\"0\"/></w:pPr><w:r><w:t>after</w:t></w:r></w:p>");
		addStyle(pkg, "<w:style " + W + " w:type=\"paragraph\" w:styleId=\"Auto\"><w:pPr><w:spacing w:beforeAutospacing=\"1\"/></w:pPr></w:style>");
		AutoSpacingAfterFloatingTable.process(pkg);
		P p = (P) pkg.getMainDocumentPart().getContent().get(1);
		assertEquals(BigInteger.valueOf(240), p.getPPr().getSpacing().getBefore());
	}

	static void addStyle(WordprocessingMLPackage pkg, String style) throws Exception {
		pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement().getStyle().add((Style) XmlUtils.unmarshalString(style));
	}

	@Test
	void fieldHyperlinkStyleAndCheckBoxes() throws Exception {
		// The REF result run uses style id Link, whose name is Hyperlink; after the step that
		// rStyle must be gone.
		WordprocessingMLPackage pkg = pkg("<w:p><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText> REF bm </w:instrText></w:r>"
				+ "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:rPr><w:rStyle w:val=\"Link\"/></w:rPr><w:t>see</w:t></w:r>"
				+ "<w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>"
				+ "<w:p><w:r><w:fldChar w:fldCharType=\"begin\"><w:ffData><w:checkBox><w:size w:val=\"28\"/><w:checked/></w:checkBox></w:ffData></w:fldChar></w:r>"
				+ "<w:r><w:instrText> FORMCHECKBOX </w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>");
		addStyle(pkg, "<w:style " + W + " w:type=\"character\" w:styleId=\"Link\"><w:name w:val=\"Hyperlink\"/></w:style>");
		FieldHyperlinkStyle.process(pkg);
		assertFalse(xml(pkg).contains("w:rStyle w:val=\"Link\""));

		FormCheckBoxes.process(pkg);
		String xml = xml(pkg);
		// The check box with w:size 28 and w:checked becomes one w:fldSimple whose instruction
		// carries 28 and 1, and its ffData disappears.
		assertTrue(xml.contains("w:fldSimple") && xml.contains("FORMCHECKBOX 28 1 auto"), xml);
		assertFalse(xml.contains("w:ffData"));
	}

	@Test
	void hiddenCheckBoxesStay() throws Exception {
		// The same kind of check box, but its runs carry w:vanish, so the step leaves it and
		// ffData survives.
		WordprocessingMLPackage pkg = pkg("<w:p><w:r><w:rPr><w:vanish/></w:rPr><w:fldChar w:fldCharType=\"begin\"><w:ffData><w:checkBox><w:sizeAuto/></w:checkBox></w:ffData></w:fldChar></w:r>"
				+ "<w:r><w:rPr><w:vanish/></w:rPr><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>");
		FormCheckBoxes.process(pkg);
		assertTrue(xml(pkg).contains("w:ffData"));
	}

	@Test
	void hiddenMarkJoinsParagraphs() throws Exception {
		WordprocessingMLPackage pkg = pkg("<w:p><w:pPr><w:rPr><w:vanish/></w:rPr></w:pPr><w:r><w:t xml:space=\"preserve\">One </w:t></w:r></w:p>"
				+ "<w:p><w:r><w:t>two</w:t></w:r></w:p><w:p><w:r><w:t>three</w:t></w:r></w:p>");
		// Only the first mark is hidden, so one join is counted: "One " with its preserved space
		// plus "two" gives "One two", while "three" stays separate.
		assertEquals(1, HiddenMarkJoin.process(pkg));
		List<Object> body = pkg.getMainDocumentPart().getContent();
		assertTrue(body.get(0).toString().startsWith("One two"), body.get(0).toString());
		assertEquals("three", body.get(body.size() - 1).toString());
	}

	@Test
	void anEmptiedLastParagraphInCustomXmlLeavesTheCell() throws Exception {
		// The paragraph after the hidden mark sits inside w:customXml, so the join reaches into
		// that wrapper and empties it.
		WordprocessingMLPackage pkg = pkg("<w:tbl><w:tr><w:tc><w:p><w:pPr><w:rPr><w:vanish/></w:rPr></w:pPr><w:r><w:t xml:space=\"preserve\">One </w:t></w:r></w:p>"
				+ "<w:customXml w:element=\"x\"><w:p><w:r><w:t>two</w:t></w:r></w:p></w:customXml></w:tc></w:tr></w:tbl>");
		assertEquals(1, HiddenMarkJoin.process(pkg));
		// the emptied paragraph is removed, so one paragraph is left in the cell
		assertEquals(2, xml(pkg).split("<w:p>").length, xml(pkg));
	}

	@Test
	void aMarkHiddenByTheTableStyleJoins() throws Exception {
		// The run's vanish="0" covers its text, not the mark; the table style's firstRow vanish,
		// turned on by tblLook firstRow, is what hides the mark.
		WordprocessingMLPackage pkg = pkg("<w:tbl><w:tblPr><w:tblStyle w:val=\"T\"/><w:tblLook w:firstRow=\"1\"/></w:tblPr><w:tr><w:tc>"
				+ "<w:p><w:r><w:rPr><w:vanish w:val=\"0\"/></w:rPr><w:t xml:space=\"preserve\">One </w:t></w:r></w:p>"
				+ "<w:p><w:pPr><w:pStyle w:val=\"Big\"/></w:pPr><w:r><w:t>two</w:t></w:r></w:p></w:tc></w:tr></w:tbl>");
		addStyle(pkg, "<w:style " + W + " w:type=\"table\" w:styleId=\"T\"><w:tblStylePr w:type=\"firstRow\"><w:rPr><w:vanish/></w:rPr></w:tblStylePr></w:style>");
		addStyle(pkg, "<w:style " + W + " w:type=\"paragraph\" w:styleId=\"Big\"><w:rPr><w:sz w:val=\"40\"/></w:rPr></w:style>");
		assertEquals(1, HiddenMarkJoin.process(pkg));
		// sz 40 lives only in the Big style and xml covers only the main document, so the joined
		// text must carry that size as direct formatting.
		assertTrue(xml(pkg).contains("<w:sz w:val=\"40\"/>"), xml(pkg));
	}
}
