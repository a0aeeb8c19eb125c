package org.docx4j.fonts;

import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Word's line metrics for a face, read from its font file: the OS/2 Win ascent and descent, the
 * external leading (the part of hhea's line gap the Win metrics don't already cover), the descent
 * FOP lays text out with, and whether the face is East Asian (its OS/2 code pages name a CJK
 * code page). All lengths are in ems.
 */
public final class WordLineMetrics {

	/** The metrics of one face. */
	public static final class Metrics {
		public final double winAscent;
		public final double winDescent;
		public final double externalLeading;
		public final double fopDescent;
		public final boolean eastAsian;

		Metrics(double winAscent, double winDescent, double externalLeading, double fopDescent, boolean eastAsian) {
			this.winAscent = winAscent;
			this.winDescent = winDescent;
			this.externalLeading = externalLeading;
			this.fopDescent = fopDescent;
			this.eastAsian = eastAsian;
		}

		/** The height of a single-spaced line in ems: Win ascent and descent, plus the leading outside East Asian faces. */
		public double lineHeightFactor() {
			return winAscent + winDescent + (eastAsian ? 0 : externalLeading);
		}
	}

	private static final Map<String, Metrics> CACHE = new ConcurrentHashMap<>();

	private WordLineMetrics() {
	}

	/**
	 * The metrics of a face, from the given physical font or else the one docx4j knows by that
	 * name.
	 *
	 * @throws IllegalArgumentException when no font file is found or it holds no usable tables
	 */
	public static Metrics get(String face, PhysicalFont pf) {
		PhysicalFont font = pf != null ? pf : face == null ? null : PhysicalFonts.get(face);
		URI uri = font == null ? null : font.getEmbeddedURI();
		if (uri == null) throw new IllegalArgumentException("no font file for " + face);
		return CACHE.computeIfAbsent(uri.toString(), k -> read(uri));
	}

	private static Metrics read(URI uri) {
		ByteBuffer f;
		try (InputStream in = uri.toURL().openStream()) {
			f = ByteBuffer.wrap(in.readAllBytes());
		} catch (Exception e) {
			throw new IllegalArgumentException("can't read " + uri + ": " + e.getMessage(), e);
		}
		int head = -1, hhea = -1, os2 = -1;
		int n = f.getShort(4) & 0xFFFF;
		for (int i = 0; i < n; i++) {
			int tag = f.getInt(12 + 16 * i);
			int offset = f.getInt(12 + 16 * i + 8);
			if (tag == 0x68656164) head = offset;       // 'head'
			else if (tag == 0x68686561) hhea = offset;  // 'hhea'
			else if (tag == 0x4F532F32) os2 = offset;   // 'OS/2'
		}
		if (head < 0 || hhea < 0 || os2 < 0) throw new IllegalArgumentException("no head, hhea or OS/2 in " + uri);
		double upem = f.getShort(head + 18) & 0xFFFF;
		if (upem == 0) throw new IllegalArgumentException("no units per em in " + uri);
		int hheaAscent = f.getShort(hhea + 4);
		int hheaDescent = f.getShort(hhea + 6);
		int lineGap = f.getShort(hhea + 8);
		int typoDescender = f.getShort(os2 + 70);
		int winAscent = f.getShort(os2 + 74) & 0xFFFF;
		int winDescent = f.getShort(os2 + 76) & 0xFFFF;
		// OS/2 version 1 and later carry code page ranges: bits 17 to 21 are the CJK code pages.
		boolean eastAsian = (f.getShort(os2) & 0xFFFF) >= 1 && (f.getInt(os2 + 78) & 0x3E0000) != 0;
		double leading = Math.max(0, lineGap - ((winAscent + winDescent) - (hheaAscent - hheaDescent)));
		int fopDescent = typoDescender != 0 ? -typoDescender : -hheaDescent;
		return new Metrics(winAscent / upem, winDescent / upem, leading / upem, fopDescent / upem, eastAsian);
	}
}
