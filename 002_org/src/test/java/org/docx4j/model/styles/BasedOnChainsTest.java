/*
 * Builds a style table with a chain Normal, H1, H2 and a loop in which A and B name each other as
 * base. It then checks that BasedOnChains reports the effective base, level, chain length and
 * cycle membership.
 */
package org.docx4j.model.styles;

import static org.junit.jupiter.api.Assertions.*;

import org.docx4j.XmlUtils;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.junit.jupiter.api.Test;

class BasedOnChainsTest {

	@Test
	void chainsAndCycles() throws Exception {
		Styles styles = (Styles) XmlUtils.unmarshalString("<w:styles xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
				+ "<w:style w:type=\"paragraph\" w:default=\"1\" w:styleId=\"Normal\"/>"
				+ "<w:style w:type=\"paragraph\" w:styleId=\"H1\"><w:basedOn w:val=\"Normal\"/></w:style>"
				+ "<w:style w:type=\"paragraph\" w:styleId=\"H2\"><w:basedOn w:val=\"H1\"/></w:style>"
				+ "<w:style w:type=\"paragraph\" w:styleId=\"A\"><w:basedOn w:val=\"B\"/></w:style>"
				+ "<w:style w:type=\"paragraph\" w:styleId=\"B\"><w:basedOn w:val=\"A\"/></w:style></w:styles>");
		Style normal = styles.getStyle().get(0);
		// The default paragraph style, Normal, is passed as the normal style.
		BasedOnChains chains = BasedOnChains.of(styles, normal, null, null);
		assertEquals("H1", chains.effectiveBase("H2"));
		// H2 sits three deep, counting H2, H1 and Normal, and its chain lists those three styles.
		assertEquals(3, chains.level("H2"));
		assertEquals(3, chains.chain("H2").size());
		assertFalse(chains.inCycle("H2"));
		// A and B name each other as base, so A is in a cycle, while H2's chain ends at Normal.
		assertTrue(chains.inCycle("A"));
	}
}
