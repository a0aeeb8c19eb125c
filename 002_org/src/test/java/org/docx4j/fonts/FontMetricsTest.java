/*
 * Writes a minimal TrueType-style font to a temporary file and checks that KernTable and
 * VerticalMetrics read it back by URI: one kerning pair, units per em, ascent and line height, and
 * null for a file that is not there.
 */
package org.docx4j.fonts;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FontMetricsTest {

	/** A font file holding only head, hhea, OS/2 and a one-pair kern table. */
	static byte[] font() {
		// 272 bytes end exactly after the single six-byte kern pair that starts at 266.
		ByteBuffer b = ByteBuffer.allocate(272);
		b.putInt(0x00010000).putShort((short) 4);
		int[][] dir = { { 0x68656164, 76, 54 }, { 0x68686561, 132, 36 }, { 0x4F532F32, 168, 78 }, { 0x6B65726E, 248, 24 } };
		for (int i = 0; i < dir.length; i++) {
			// Each 16-byte directory record after the 12-byte header gets a tag, an offset and a
			// length; its checksum field stays zero.
			b.putInt(12 + 16 * i, dir[i][0]).putInt(12 + 16 * i + 8, dir[i][1]).putInt(12 + 16 * i + 12, dir[i][2]);
		}
		b.putShort(76 + 18, (short) 1000); // unitsPerEm
		b.putShort(132 + 4, (short) 800).putShort(132 + 6, (short) -200); // hhea ascender, descender
		b.putShort(168 + 62, (short) 0x80); // use typo metrics
		b.putShort(168 + 68, (short) 750).putShort(168 + 70, (short) -250).putShort(168 + 72, (short) 100);
		b.putShort(248 + 2, (short) 1); // one subtable
		b.putShort(252 + 2, (short) 20).putShort(252 + 4, (short) 0x0001).putShort(252 + 6, (short) 1); // format 0, horizontal, 1 pair
		b.putShort(266, (short) 3).putShort(268, (short) 4).putShort(270, (short) -50);
		return b.array();
	}

	@Test
	void kernAndVerticalMetrics() throws Exception {
		Path f = Files.createTempFile("metrics", ".ttf");
		Files.write(f, font());
		KernTable kern = KernTable.of(f.toUri());
		assertEquals(-50, kern.pair(3, 4));
		assertEquals(0, kern.pair(4, 3));
		assertEquals(1000, kern.getUnitsPerEm());
		VerticalMetrics m = VerticalMetrics.of(f.toUri());
		assertEquals(0.75, m.getAscent(), 1e-9);
		// 1.1 is (750 + 250 + 100) / 1000, the typo ascender minus the descender plus the line
		// gap; ascent 0.75 also comes from 750, not from hhea's 800.
		assertEquals(1.1, m.getLineHeight(), 1e-9);
		Files.delete(f);
		assertNull(KernTable.of(f.resolveSibling("absent.ttf").toUri()));
	}
}
