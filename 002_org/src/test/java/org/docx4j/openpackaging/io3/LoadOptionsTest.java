package org.docx4j.openpackaging.io3;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.docx4j.jaxb.McLoadMode;
import org.docx4j.openpackaging.packages.LoadFinding;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkHtml;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkType;
import org.junit.jupiter.api.Test;

class LoadOptionsTest {

	@Test
	void loadOptionsAndRepairMode() {
		assertEquals(RepairMode.WORD, RepairMode.parse(" Word "));
		assertNull(RepairMode.parse("some"));
		assertTrue(RepairMode.ALL.makesOwnRepairs() && RepairMode.ALL.followsWord());
		assertFalse(RepairMode.WORD.makesOwnRepairs());
		LoadOptions options = new LoadOptions().mcLoadMode(McLoadMode.RESOLVE);
		assertEquals(RepairMode.NONE, options.effectiveRepairMode());
		assertEquals(RepairMode.ALL, options.repairMode(RepairMode.ALL).effectiveRepairMode());
		assertEquals(McLoadMode.RESOLVE, options.getMcLoadMode());
		assertNotNull(LoadFinding.repaired(Arrays.asList(new LoadFinding(LoadFinding.PART_NOT_READ, "/word/x.xml", "bad"))));
	}

	@Test
	void altChunkHtmlLosesItsXmlDeclaration() {
		assertTrue(AltChunkHtml.appliesTo(AltChunkType.Xhtml));
		assertFalse(AltChunkHtml.appliesTo(AltChunkType.Rtf));
		byte[] in = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><p>caf\u00e9</p>".getBytes(StandardCharsets.ISO_8859_1);
		String out = new String(AltChunkHtml.withoutXmlDeclaration(in), StandardCharsets.UTF_8);
		assertEquals("\ufeff<p>caf\u00e9</p>", out);
		String fromString = new String(AltChunkHtml.utf8WithoutXmlDeclaration("<?xml version=\"1.0\"?><b>x</b>"), StandardCharsets.UTF_8);
		assertTrue(fromString.endsWith("<b>x</b>") && !fromString.contains("<?xml"), fromString);
	}
}
