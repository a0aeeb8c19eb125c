/*
 * Tests field evaluation. Each instruction string goes through FieldEvaluators.evaluate with a
 * FieldContext built from a package. The context keeps SEQ counters between calls and carries the
 * clock, zone, language, number symbols and merge record that evaluation reads. Because one
 * context is reused within a test, the order of calls decides the SEQ results. Other tests build
 * small documents with the field helper or TestPackages.pkg and check LISTNUM numbering per level,
 * index generation with page numbers, address and greeting merge fields, and pagination.
 */
package org.docx4j.model.fields;

import static org.docx4j.TestPackages.W;
import static org.docx4j.TestPackages.pkg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.docx4j.TextUtils;
import org.docx4j.XmlUtils;
import org.docx4j.model.fields.index.IndexGenerator;
import org.docx4j.model.fields.merge.AddressFields;
import org.docx4j.model.pagination.Paginate;
import org.docx4j.model.pagination.PaginateSettings;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.Test;

class FieldsTest {

	/**
	 * Builds a complex field as runs in the order begin, instruction, separate, a stale result
	 * "old", end. Code under test therefore has an existing result to replace. The instruction is
	 * pasted into the markup as is, so it must be valid as element text.
	 */
	static String field(String instr) {
		return "<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText xml:space=\"preserve\">" + instr
				+ "</w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>old</w:t></w:r>"
				+ "<w:r><w:fldChar w:fldCharType=\"end\"/></w:r>";
	}

	@Test
	void evaluatesInstructions() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		FieldContext ctx = FieldContext.of(pkg);
		// The second SEQ names the sequence in lower case yet returns 2. So sequence names match
		// without regard to case, and the counter lives in ctx across calls.
		assertEquals("1", FieldEvaluators.evaluate(" SEQ Figure ", ctx));
		assertEquals("2", FieldEvaluators.evaluate(" SEQ figure ", ctx));
		// The \* Upper format switch is applied to the quoted text, turning abc into ABC.
		assertEquals("ABC", FieldEvaluators.evaluate(" QUOTE \"abc\" \\* Upper ", ctx));
		assertEquals("yes", FieldEvaluators.evaluate(" IF 2 > 1 \"yes\" \"no\" ", ctx));
		// COMPARE yields 1 when the comparison holds; the right side's * acts as a wildcard, so
		// "apple" matches "ap*".
		assertEquals("1", FieldEvaluators.evaluate(" COMPARE \"apple\" = \"ap*\" ", ctx));
		// SYMBOL takes a character code and gives the character: 65 gives A.
		assertEquals("A", FieldEvaluators.evaluate(" SYMBOL 65 ", ctx));
		// An unknown document property evaluates to null, not to an error text.
		assertNull(FieldEvaluators.evaluate(" DOCPROPERTY Nothing ", ctx));
		// parse upper-cases the field name and keeps a name no evaluator knows, while evaluate
		// returns null for that name.
		assertEquals("UNKNOWNFIELD", FieldInstruction.parse(" unknownField x").getName());
		assertNull(FieldEvaluators.evaluate(" UNKNOWNFIELD ", ctx));
		// clock and zone return the context, so the calls chain. The fixed instant is 22:00 UTC,
		// and a zone nine hours ahead shows hour 07 of the next day.
		ctx.clock(() -> new Date(1709676000000L)).zone(java.time.ZoneId.of("Asia/Tokyo")); // 2024-03-05T22:00Z
		assertEquals("2024-03-06 07", FieldEvaluators.evaluate(" DATE \\@ \"yyyy-MM-dd HH\" ", ctx));
	}

	@Test
	void switchTouchingItsQuotedValue() throws Exception {
		FieldContext ctx = FieldContext.of(WordprocessingMLPackage.createPackage())
				.clock(() -> new Date(1709647629000L)).zone(java.time.ZoneId.of("UTC")); // 2024-03-05T14:07:09Z
		// The picture switch touches its quoted value with no space between them, and the pattern
		// must still be read.
		assertEquals("2024", FieldEvaluators.evaluate(" DATE \\@\"yyyy\" ", ctx));
	}

	@Test
	void listNumbersCountPerLevel() throws Exception {
		// Three LISTNUM fields in order: level 1, then level 2 through \l 2, then a fldSimple at
		// level 1 again. resultAt indexes them in document order and counts simple fields along
		// with complex ones.
		WordprocessingMLPackage pkg = pkg("<w:p>" + field(" LISTNUM ") + "</w:p><w:p>" + field(" LISTNUM \\l 2 ")
				+ "</w:p><w:p><w:fldSimple w:instr=\" LISTNUM \"/></w:p>");
		ListNumbers numbers = ListNumbers.of(pkg);
		// Level 1 uses the "1)" style and level 2 the "a)" style. Returning to level 1 continues
		// at 2), so each level keeps its own counter.
		assertEquals("1)", numbers.resultAt(0));
		assertEquals("a)", numbers.resultAt(1));
		assertEquals("2)", numbers.resultAt(2));
	}

	@Test
	void formulaField() throws Exception {
		FieldContext ctx = FieldContext.of(WordprocessingMLPackage.createPackage());
		// Multiplication binds tighter than addition: 3 * 4 = 12, plus 2 gives 14.
		assertEquals("14", FieldEvaluators.evaluate(" = 2 + 3 * 4 ", ctx));
		// Division keeps the fraction: 10 / 4 gives 2.5, not 2.
		assertEquals("2.5", FieldEvaluators.evaluate(" = 10 / 4 ", ctx));
		// The \# picture groups thousands with a comma and pads to two decimals, so 1234.5 becomes
		// 1,234.50.
		assertEquals("1,234.50", FieldEvaluators.evaluate(" = 1234.5 \\# \"#,##0.00\" ", ctx));
	}

	@Test
	void formulaWithoutFiniteValueAndArgumentsBeforeFourDigits() throws Exception {
		FieldContext ctx = FieldContext.of(WordprocessingMLPackage.createPackage());
		// The square root of a negative number has no finite value, and the test expects the error
		// text "!Zero Divide" for it.
		assertEquals("!Zero Divide", FieldEvaluators.evaluate(" = (-8)^0.5 ", ctx));
		// a comma before four digits separates arguments rather than grouping
		assertEquals("2346", FieldEvaluators.evaluate(" = SUM(1,2345) ", ctx));
	}

	@Test
	void noteRefGivesCustomMark() throws Exception {
		// The footnote reference sets customMarkFollows and is followed in its run by the text
		// "*", all inside the bookmark named star.
		WordprocessingMLPackage pkg = pkg("<w:p><w:bookmarkStart w:id=\"0\" w:name=\"star\"/><w:r>"
				+ "<w:footnoteReference w:customMarkFollows=\"1\" w:id=\"1\"/><w:t>*</w:t></w:r>"
				+ "<w:bookmarkEnd w:id=\"0\"/></w:p>");
		// NOTEREF gives the custom mark text found in the bookmark, not a note number.
		assertEquals("*", FieldEvaluators.evaluate(" NOTEREF star ", FieldContext.of(pkg)));
	}

	@Test
	void dateFollowsLanguage() throws Exception {
		// language("de-DE") sets German month names and the default date pattern.
		FieldContext ctx = FieldContext.of(WordprocessingMLPackage.createPackage()).language("de-DE")
				.clock(() -> new Date(1709647629000L)).zone(java.time.ZoneId.of("UTC")); // 2024-03-05T14:07:09Z
		assertEquals("5. März 2024", FieldEvaluators.evaluate(" DATE \\@ \"d. MMMM yyyy\" ", ctx));
		// With no \@ switch the date uses the language's short pattern: two-digit day and month,
		// then the year, separated by dots.
		assertEquals("05.03.2024", FieldEvaluators.evaluate(" DATE ", ctx));
	}

	@Test
	void numberFormatSwitches() throws Exception {
		FieldContext ctx = FieldContext.of(WordprocessingMLPackage.createPackage());
		// This call only advances the Figure counter to 1, so the next SEQ gives 2.
		FieldEvaluators.evaluate(" SEQ Figure ", ctx);
		// ROMAN gives upper-case numerals, and MERGEFORMAT next to it leaves the result unchanged.
		assertEquals("II", FieldEvaluators.evaluate(" SEQ Figure \\* ROMAN \\* MERGEFORMAT ", ctx));
		// Each case is "value switch expected". For example, 27 under ALPHABETIC wraps past Z to
		// AA, and the lower-case switch name gives lower-case letters, so 28 gives bb.
		String[] cases = { "27 ALPHABETIC AA", "28 alphabetic bb", "11 Ordinal 11th", "21 Ordinal 21st",
				"21 CardText twenty-one", "21 OrdText twenty-first", "255 Hex FF", "9.2 DollarText nine and 20/100" };
		for (String c : cases) {
			// The limit of 3 splits only on the first two spaces, so expected texts such as "nine
			// and 20/100" keep their spaces.
			String[] f = c.split(" ", 3);
			// Each value goes through a formula field, so the format switch is applied to a
			// computed number.
			assertEquals(f[2], FieldEvaluators.evaluate(" = " + f[0] + " \\* " + f[1] + " ", ctx));
		}
	}

	@Test
	void pictureInDocumentSymbols() throws Exception {
		// With these symbols the comma is the decimal mark in both the literal 1234,5 and the
		// picture, and the dot groups thousands.
		FieldContext ctx = FieldContext.of(WordprocessingMLPackage.createPackage()).numberSymbols(",.;");
		assertEquals("1.234,50", FieldEvaluators.evaluate(" = 1234,5 \\# \"#.##0,00\" ", ctx));
	}

	@Test
	void windowsShortDates() {
		Date d = new Date(1709647629000L); // 2024-03-05T14:07:09Z
		TimeZone utc = TimeZone.getTimeZone("UTC");
		// en-US puts the month first with no zero padding and uses a 12-hour clock with PM.
		assertEquals("3/5/2024 2:07:09 PM", WindowsDateFormats.shortDateLongTime(d, "en-US", utc));
		// de-DE puts the day first, pads day and month, separates them with dots, and uses a
		// 24-hour clock.
		assertEquals("05.03.2024 14:07:09", WindowsDateFormats.shortDateLongTime(d, "de-DE", utc));
		// an unknown region falls back to the language's culture
		assertEquals("05.03.2024 14:07:09", WindowsDateFormats.shortDateLongTime(d, "de-AT", utc));
	}

	@Test
	void addressBlockAndGreetingLine() throws Exception {
		Map<String, String> record = new LinkedHashMap<>();
		record.put("First Name", "Ann");
		record.put("Last Name", "Lee");
		record.put("Address 1", "1 Main St");
		record.put("City", "Springfield");
		record.put("Country", "USA");
		// mergeRecord gives the context the record that ADDRESSBLOCK and GREETINGLINE read by
		// field name.
		FieldContext ctx = FieldContext.of(WordprocessingMLPackage.createPackage()).mergeRecord(record);
		// With \c 2 and \e "USA", the record's country USA is not printed, and the name, street
		// and city lines are joined by newlines.
		assertEquals("Ann Lee\n1 Main St\nSpringfield",
				AddressFields.addressBlock(FieldInstruction.parse(" ADDRESSBLOCK \\c 2 \\e \"USA\" "), ctx));
		// In the \f format, the _BEFORE_ and _AFTER_ tokens carry literal text around the first
		// name, giving "Dear Ann,".
		assertEquals("Dear Ann,", AddressFields.greetingLine(
				FieldInstruction.parse(" GREETINGLINE \\f \"<<_BEFORE_ Dear >><<_FIRST0_>><<_AFTER_ ,>>\" "), ctx));
	}

	@Test
	void addressBlockKeepsBackslashInRecord() throws Exception {
		Map<String, String> record = new LinkedHashMap<>();
		record.put("First Name", "Ann");
		record.put("Address 1", "Dock\\north 1");
		FieldContext ctx = FieldContext.of(WordprocessingMLPackage.createPackage()).mergeRecord(record);
		// A backslash inside a record value is copied as is; it is not read as a switch. A missing
		// last name leaves just the first name on its line.
		assertEquals("Ann\nDock\\north 1", AddressFields.addressBlock(FieldInstruction.parse(" ADDRESSBLOCK "), ctx));
	}

	@Test
	void generatesIndexWithPages() throws Exception {
		// Banana is on page 1, and Apple follows a page break, so it is on page 2. The INDEX
		// field's \e sets the text between an entry and its page number.
		WordprocessingMLPackage pkg = pkg("<w:p><w:r><w:t>Banana</w:t></w:r>" + field(" XE \"Banana\" ") + "</w:p>"
				+ "<w:p><w:r><w:br w:type=\"page\"/><w:t>Apple</w:t></w:r>" + field(" XE \"Apple\" ") + "</w:p>"
				+ "<w:p>" + field(" INDEX \\e \", \" ") + "</w:p>");
		// paginating gives the pager that supplies page numbers, and here it must not be null.
		IndexGenerator.Pager pager = IndexGenerator.paginating(pkg);
		assertNotNull(pager);
		// The document holds one INDEX field, and update returns 1.
		assertEquals(1, new IndexGenerator(pkg, pager).update());
		String text = TextUtils.getText(pkg.getMainDocumentPart().getJaxbElement());
		// Entries are sorted, so Apple comes before Banana although Banana appears first in the
		// text.
		assertTrue(text.contains("Apple, 2") && text.contains("Banana, 1")
				&& text.indexOf("Apple, 2") < text.indexOf("Banana, 1"), text);
	}

	@Test
	void indexKeepsTextAfterItsEnd() throws Exception {
		WordprocessingMLPackage pkg = pkg("<w:p><w:r><w:t>Apple</w:t></w:r>" + field(" XE \"Apple\" ") + "</w:p>"
				+ "<w:p>" + field(" INDEX ") + "<w:r><w:t>Tail</w:t></w:r></w:p>");
		// With a null pager the index is still updated. The Tail run that follows the field end
		// must end up after the generated entries.
		new IndexGenerator(pkg, null).update();
		String text = TextUtils.getText(pkg.getMainDocumentPart().getJaxbElement());
		// Tail is found after the last occurrence of Apple, so the entries did not swallow or move
		// it.
		assertTrue(text.indexOf("Tail") > text.lastIndexOf("Apple"), text);
	}

	@Test
	void pageBreakAfterEmptyParagraphCounts() throws Exception {
		// The first paragraph holds only a page break, the second is empty, and the third has
		// pageBreakBefore.
		WordprocessingMLPackage pkg = pkg("<w:p><w:r><w:br w:type=\"page\"/></w:r></w:p><w:p/>"
				+ "<w:p><w:pPr><w:pageBreakBefore/></w:pPr><w:r><w:t>C</w:t></w:r></w:p>");
		// The break puts the empty paragraph on page 2, and pageBreakBefore still starts page 3
		// after it. Page 3 can only belong to the third paragraph, so keys count from p0.
		assertEquals(Integer.valueOf(3), Paginate.compute(pkg, new PaginateSettings()).getPage("p2"));
	}
}
