/*
 * Tests the hidden-content inspection. Inspect.of walks a package and returns an Inspection with a
 * status, findings, skipped items and counts. Each InspectFinding carries a kind, excerpt,
 * visibility, part location, text address and a way to reveal it, and is grouped against
 * TextOptions and an output format. InspectionReport renders the result as Markdown, and Texts can
 * attach the inspection to extracted text. Other tests cover HTML and MHT altChunks, the alt-text
 * describer and reading a TrueType face within a byte budget.
 */
package org.docx4j.model.text;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkType;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.wml.P;
import org.docx4j.wml.Tbl;
import org.junit.jupiter.api.Test;

/** The hidden-content inventory, its report, HTML altChunks and the alt-text describer. */
class InspectTest {

	/**
	 * Shown text, a run hidden with vanish and a deletion, giving one text.hidden and one
	 * revision.deleted finding.
	 */
	static final String HIDDEN = "<w:p>" + TextsTest.run("Shown ")
			+ "<w:r><w:rPr><w:vanish/></w:rPr><w:t>secret</w:t></w:r>"
			+ "<w:del w:id=\"2\" w:author=\"Bob\" w:date=\"2024-03-04T10:00:00Z\"><w:r><w:delText>old</w:delText></w:r></w:del></w:p>";

	/**
	 * Returns the first finding of the given kind, or null.
	 */
	static InspectFinding finding(Inspection i, String kind) {
		return i.findings().stream().filter(f -> f.getKind().equals(kind)).findFirst().orElse(null);
	}

	@Test
	void inspectionFindingsCountsAndReport() throws Exception {
		WordprocessingMLPackage pkg = TextsTest.pkg(HIDDEN);
		Inspection i = Inspect.of(pkg);
		assertEquals(Inspection.Status.COMPLETE, i.status());
		assertTrue(i.skipped().isEmpty());
		assertTrue(i.undecided().isEmpty());

		InspectFinding hidden = finding(i, "text.hidden");
		assertEquals("secret", hidden.getExcerpt());
		assertEquals(Visible.NO, hidden.getVisible());
		assertEquals("/word/document.xml", hidden.getLocation().getPart());
		// The path picks the second run of the first paragraph, with indexes counted from 1.
		assertEquals("/w:document[1]/w:body[1]/w:p[1]/w:r[2]", hidden.getLocation().getPath());
		// the address is the paragraph's in the extracted text
		assertEquals(Texts.of(pkg, new TextOptions()).blocks().get(0).getAddress(), hidden.getAddress());
		assertEquals(Reveal.Form.OPTIONS, hidden.getReveal().getForm());
		// The hidden run is revealed through the single option "hidden: true".
		assertEquals(Collections.singletonList("hidden: true"), hidden.getReveal().getOptions());

		Set<Inspection.Capability> caps = Inspection.capabilitiesOnClassPath();
		// Under default options hidden text is left out of the output, so the finding groups as
		// omitted.
		assertEquals(Group.OMITTED, hidden.group(new TextOptions(), Inspection.Format.PLAIN, caps));
		// extracted, but unseen by a reader of the document
		assertEquals(Group.UNSEEN, hidden.group(new TextOptions().hidden(true), Inspection.Format.PLAIN, caps));
		assertNotNull(finding(i, "revision.deleted"));
		// Both the hidden run and the deleted text are left out under default options, giving 2.
		assertEquals(2, i.counts(new TextOptions(), Inspection.Format.PLAIN).getOmitted());

		String md = InspectionReport.markdown(i, "Report");
		assertTrue(md.startsWith("# Inspection: Report"), md);
		// The report heading carries the title, and the omitted section shows its count.
		assertTrue(md.contains("## Omitted (2)") && md.contains("`text.hidden`"), md);

		// inspect(true) runs the inspection during extraction, and the result keeps it in the
		// metadata under INSPECT.
		TextResult counted = Texts.of(pkg, new TextOptions().inspect(true));
		assertEquals(2, counted.counts(Inspection.Format.PLAIN).getOmitted());
		assertTrue(counted.metadata().containsKey(TextResult.INSPECT));
	}

	@Test
	void aBreachedBudgetStopsTheWalkAsPartial() throws Exception {
		// With a first argument of 1, the walk stops after one finding and records why it stopped.
		Inspection i = Inspect.of(TextsTest.pkg(HIDDEN), new InspectRun(1, 1 << 20, 1 << 24, 100000));
		assertEquals(Inspection.Status.PARTIAL, i.status());
		assertEquals(1, i.findings().size());
		assertEquals(Inspection.LIMIT_FINDINGS, i.skipped().get(0).getReason());
		// The skip reason also appears in the Markdown report.
		assertTrue(InspectionReport.markdown(i).contains(Inspection.LIMIT_FINDINGS));
	}

	@Test
	void htmlAltChunkImportAndDecoding() throws Exception {
		WordprocessingMLPackage pkg = TextsTest.pkg("<w:p/>");
		String html = "<html><body><h1>Heading</h1><p>Some <b>bold</b> text</p>"
				+ "<table><tr><td>A1</td><td>B1</td></tr><tr><td>A2</td><td>B2</td></tr></table></body></html>";
		AlternativeFormatInputPart chunk = pkg.getMainDocumentPart().addAltChunk(AltChunkType.Html,
				html.getBytes(StandardCharsets.UTF_8));
		// a meta charset decides when there is no BOM
		byte[] latin = "<html><head><meta charset=\"iso-8859-1\"></head><body>caf\u00e9</body></html>"
				.getBytes(StandardCharsets.ISO_8859_1);
		// These bytes are Latin-1 and are not valid UTF-8 for é, so finding café shows the meta
		// charset was used.
		assertTrue(HtmlChunks.decode(latin).contains("caf\u00e9"));
		// Without a meta charset, UTF-8 bytes still decode to é.
		assertTrue(HtmlChunks.decode("<p>\u00e9</p>".getBytes(StandardCharsets.UTF_8)).contains("\u00e9"));
		// An unknown charset name gives null instead of throwing.
		assertNull(HtmlChunks.charset("no-such-charset"));

		// The HTML reader must be present for the conversion below.
		assertTrue(HtmlChunkImport.readerPresent());
		List<Object> imported = HtmlChunkImport.convert(pkg, chunk, false);
		assertNotNull(imported);
		// The HTML table comes back as a Tbl among the imported content.
		assertTrue(imported.stream().anyMatch(o -> o instanceof Tbl), imported.toString());
		// Plain-text extraction includes the chunk's heading, inline bold text and table cells.
		String text = Texts.plainText(pkg, new TextOptions());
		for (String part : List.of("Heading", "bold", "A1", "B2")) {
			assertTrue(text.contains(part), text);
		}
	}

	@Test
	void altTextDescriber() {
		ImageDescriber d = AltTextDescriber.INSTANCE;
		// Non-empty alt text becomes an author description.
		assertEquals(ImageDescription.author("A cat"),
				d.describe(new TextImage("A cat", "Picture 1", null, false, false, null, null)));
		// Empty alt text falls back to the picture's name.
		assertEquals("Picture 1", d.describe(new TextImage("", "Picture 1", null, false, false, null, null)).getText());
		// With the fourth argument true, the describer gives no description.
		assertNull(d.describe(new TextImage("A cat", "Picture 1", null, true, false, null, null)));
	}

	@Test
	void embeddedFaceReader() throws Exception {
		byte[] ttf;
		// Reads a TrueType font bundled as a test resource.
		try (InputStream in = InspectTest.class.getResourceAsStream("/fonts/Tinos/Tinos-Regular.ttf")) {
			ttf = in.readAllBytes();
		}
		// The second argument is the byte budget, and the file's full length lets the read finish.
		InspectFace face = InspectFace.read(ttf, ttf.length);
		int a = face.glyph('A');
		// A letter's glyph has an outline and maps back to its code; the space glyph has no
		// outline.
		assertTrue(a > 0 && face.outline(a));
		assertTrue(face.codes(a).contains((int) 'A'));
		assertTrue(face.advance(a) > 0 && face.unitsPerEm > 0);
		assertFalse(face.outline(face.glyph(' ')));
		// named reads uni names in groups of four hex digits and drops the suffix after the dot;
		// underscores join ligature parts, as in f_i.
		assertEquals(Arrays.asList(0x41, 0x42), InspectFace.named("uni00410042.alt"));
		assertEquals(Arrays.asList((int) 'f', (int) 'i'), InspectFace.named("f_i"));
		// A budget of 10 bytes is too small for the file, so the read throws OverBudget. A blank
		// 64-byte array is not TrueType data.
		assertThrows(InspectFace.OverBudget.class, () -> InspectFace.read(ttf, 10));
		assertThrows(InspectFace.NotTrueType.class, () -> InspectFace.read(new byte[64], 100));
	}

	@Test
	void mhtAltChunkWithoutClosingDelimiterIsRead() throws Exception {
		WordprocessingMLPackage pkg = TextsTest.pkg("<w:p/>");
		// The multipart body opens boundary b but never closes it, and its last part must still be
		// read.
		String mht = "MIME-Version: 1.0\r\nContent-Type: multipart/related; boundary=\"b\"\r\n\r\n--b\r\n"
				+ "Content-Type: text/html; charset=\"us-ascii\"\r\n\r\n<html><body><p>Last part</p></body></html>\r\n";
		pkg.getMainDocumentPart().addAltChunk(AltChunkType.Mht, mht.getBytes(StandardCharsets.US_ASCII));
		String text = Texts.plainText(pkg, new TextOptions());
		assertTrue(text.contains("Last part"), text);
	}
}
