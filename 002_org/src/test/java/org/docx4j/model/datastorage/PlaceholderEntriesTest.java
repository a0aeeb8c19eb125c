package org.docx4j.model.datastorage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtPr;
import org.junit.jupiter.api.Test;

class PlaceholderEntriesTest {

	@Test
	void textControlGetsTheDefaultEntry() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		SdtPr text = new SdtPr();
		assertEquals(PlaceholderEntries.DEFAULT_ENTRY, PlaceholderEntries.referenceFor(pkg, text));
		assertEquals(PlaceholderEntries.DEFAULT_ENTRY, PlaceholderEntries.nameOf(text));
		List<P> content = PlaceholderEntries.contentOf(pkg, PlaceholderEntries.DEFAULT_ENTRY);
		assertTrue(content.get(0).toString().contains(PlaceholderEntries.DEFAULT_TEXT));
		assertNotNull(pkg.getMainDocumentPart().getStyleDefinitionsPart().getStyleById(PlaceholderEntries.PLACEHOLDER_STYLE));
		SdtPr picture = (SdtPr) XmlUtils.unmarshalString("<w:sdtPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:picture/></w:sdtPr>");
		assertNull(PlaceholderEntries.referenceFor(pkg, picture));
	}
}
