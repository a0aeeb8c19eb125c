/*
 * Checks that ParaIds.assign gives every paragraph in the main part a unique paraId, counts how
 * many it set, and changes nothing when run again.
 */
package org.docx4j.model.structure;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Body;
import org.docx4j.wml.P;
import org.junit.jupiter.api.Test;

class ParaIdsTest {

	@Test
	void missingAndRepeatedParaIdsAreAssigned() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		// The first two ids differ only in letter case, and the third paragraph has none.
		Body b = (Body) XmlUtils.unwrap(XmlUtils.unmarshalString("<w:body xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
				+ " xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\">"
				+ "<w:p w14:paraId=\"0000000A\"/><w:p w14:paraId=\"0000000a\"/><w:p/></w:body>"));
		pkg.getMainDocumentPart().getContent().addAll(b.getContent());
		// Two ids are set: one for the duplicate that differs only in case, and one for the
		// missing id.
		assertEquals(2, ParaIds.assign(pkg.getMainDocumentPart()));
		Set<String> ids = new HashSet<>();
		for (Object o : pkg.getMainDocumentPart().getContent()) {
			// Upper-casing makes case variants count as one id, so three distinct values prove
			// uniqueness.
			ids.add(((P) o).getParaId().toUpperCase());
		}
		assertEquals(3, ids.size());
		// Once every id is unique, a second run sets none.
		assertEquals(0, ParaIds.assign(pkg.getMainDocumentPart()));
	}
}
