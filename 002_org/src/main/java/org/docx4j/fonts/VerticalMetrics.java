/*
 * Turns the line metrics of a TrueType/OpenType file into an ascent and a line height measured in
 * em, cached per URI string. of() looks up the cache. On a miss, load() reads a file sparsely
 * through a file channel, or reads any other URI whole into memory, and passes a byte-range reader
 * to the parser. The parser locates head, hhea and OS/2 in the table directory and picks either
 * the typo metrics or the win metrics combined with hhea. It then divides by units-per-em.
 * Unreadable files and implausible numbers give null, cached as an empty Optional.
 */
package org.docx4j.fonts;

/**
 * Reads the line metrics a TrueType/OpenType font carries in its
 * {@code OS/2} and {@code hhea} tables: the ascent and the line
 * height, in em.
 *
 * <p>Fonts that do not carry these tables yield {@code null}.
 */
public final class VerticalMetrics {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(VerticalMetrics.class);

	/** URI -> metrics, or a negative marker for "no usable metrics". */
	private static final java.util.Map<String, java.util.Optional<VerticalMetrics>> CACHE =
			new java.util.concurrent.ConcurrentHashMap<>();

	/** Ascent in em. */
	private final double ascent;

	/** Line height in em. */
	private final double lineHeight;

	private VerticalMetrics(final double ascent, final double lineHeight) {
		this.ascent = ascent;
		this.lineHeight = lineHeight;
	}

	/**
	 * Metrics of the font file at the given URI, or {@code null}
	 * if it cannot be read or carries no usable metrics. The
	 * result is cached per URI.
	 */
	public static VerticalMetrics of(final java.net.URI uri) {
		if (uri == null) {
			return null;
		}
		// Values are Optional because ConcurrentHashMap holds no nulls. An empty Optional records
		// a font already found unusable, so it is not read again.
		java.util.Optional<VerticalMetrics> m = CACHE.get(uri.toString());
		if (m == null) {
			m = java.util.Optional.ofNullable(load(uri));
			final java.util.Optional<VerticalMetrics> before =
					CACHE.putIfAbsent(uri.toString(), m);
			// When two threads race, the first stored result wins and both callers return it.
			if (before != null) {
				m = before;
			}
		}
		return m.orElse(null);
	}

	private static VerticalMetrics load(final java.net.URI uri) {
		try {
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				// read sparsely: the table directory, then just the
				// three tables needed.
				try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(
						java.nio.file.Paths.get(uri))) {
					// Each request is clipped to the bytes left in the file, and the buffer is
					// filled with positional reads until it is full or the file ends.
					return read((offset, length) -> {
						final java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(
								(int) Math.max(0, Math.min(length, ch.size() - offset)));
						while (b.hasRemaining() && ch.read(b, offset + b.position()) > 0) {
							// fill
						}
						b.flip();
						return b;
					});
				}
			}
			// Reached only for non-file schemes, since the file branch returns from inside its
			// try.
			try (java.io.InputStream in = uri.toURL().openStream()) {
				final java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
				in.transferTo(b);
				return read(java.nio.ByteBuffer.wrap(b.toByteArray()));
			}
		} catch (final Exception e) {
			log.debug("No vertical metrics read from " + uri + ": " + e);
			return null;
		}
	}

	/**
	 * Metrics read from an in-memory copy of a complete font file,
	 * or {@code null} if it carries no usable {@code OS/2}/{@code hhea}.
	 */
	static VerticalMetrics read(final java.nio.ByteBuffer f) {
		try {
			return read((offset, length) -> {
				final java.nio.ByteBuffer d = f.duplicate();
				// Clamping the position keeps an offset past the end from throwing. The slice is
				// then empty, and the length checks in the parser return null.
				d.position((int) Math.min(offset, f.limit()));
				d.limit((int) Math.min(f.limit(), offset + length));
				return d.slice();
			});
		} catch (final java.io.IOException | RuntimeException e) {
			return null;
		}
	}

	/** A byte-range read source (sparse file channel or an in-memory image). */
	private interface Tables {
		/** The bytes at {@code offset}, up to {@code length}; possibly shorter near EOF. */
		java.nio.ByteBuffer at(long offset, int length) throws java.io.IOException;
	}

	private static VerticalMetrics read(final Tables file) throws java.io.IOException {
		java.nio.ByteBuffer h = file.at(0, 12);
		if (h.remaining() < 12) {
			return null;
		}
		final int tag = h.getInt(0);
		if (tag != 0x00010000 && tag != 0x74727565 && tag != 0x4F54544F) {
			// not an sfnt (0x00010000, 'true' or 'OTTO')
			return null;
		}
		final int numTables = h.getShort(4) & 0xFFFF;
		final java.nio.ByteBuffer dir = file.at(12, 16 * numTables);
		long head = -1, hhea = -1, os2 = -1;
		// Only whole 16-byte records that the directory buffer holds are scanned; offsets are read
		// as unsigned 32-bit.
		for (int i = 0; i < numTables && 16 * i + 16 <= dir.remaining(); i++) {
			final int t = dir.getInt(16 * i);
			final long offset = dir.getInt(16 * i + 8) & 0xFFFFFFFFL;
			if (t == 0x68656164) { // 'head'
				head = offset;
			} else if (t == 0x68686561) { // 'hhea'
				hhea = offset;
			} else if (t == 0x4F532F32) { // 'OS/2'
				os2 = offset;
			}
		}
		if (head < 0 || hhea < 0 || os2 < 0) {
			return null;
		}
		// Each length reaches just past the last field read from it. head's short at 18 needs 20
		// bytes, hhea's at 8 needs 10, and OS/2's at 76 needs 78.
		final java.nio.ByteBuffer hd = file.at(head, 20);
		final java.nio.ByteBuffer hh = file.at(hhea, 10);
		final java.nio.ByteBuffer os = file.at(os2, 78);
		if (hd.remaining() < 20 || hh.remaining() < 10 || os.remaining() < 78) {
			return null;
		}
		final int upem = hd.getShort(18) & 0xFFFF;
		// hhea line height: ascender - descender + line gap
		final int hheaLine = hh.getShort(4) - hh.getShort(6) + hh.getShort(8);
		// USE_TYPO_METRICS (fsSelection bit 7): the font asks for
		// the OS/2 typo metrics.
		final boolean useTypo = (os.getShort(62) & 0x80) != 0;
		final int ascent;
		final int line;
		if (useTypo) {
			ascent = os.getShort(68);
			// The same ascent-minus-descent-plus-gap sum as hheaLine, taken from the OS/2 typo
			// fields.
			line = os.getShort(68) - os.getShort(70) + os.getShort(72);
		} else {
			ascent = os.getShort(74) & 0xFFFF;
			// The two unsigned values are added as distances above and below the baseline, and
			// hhea's height is used when it is larger. Example with upem 2048: 1900 + 500 = 2400
			// against a hheaLine of 2300 gives a line of 2400. That makes the ascent 0.928 em and
			// the line height 1.172 em.
			line = Math.max((os.getShort(74) & 0xFFFF) + (os.getShort(76) & 0xFFFF), hheaLine);
		}
		// A line no taller than the ascent leaves no room below the baseline, so such metrics are
		// rejected, like a zero upem or a non-positive ascent.
		if (upem == 0 || ascent <= 0 || line <= ascent) {
			return null;
		}
		return new VerticalMetrics((double) ascent / upem, (double) line / upem);
	}

	/**
	 * Ascent in em.
	 */
	public double getAscent() {
		return ascent;
	}

	/**
	 * Line height in em.
	 */
	public double getLineHeight() {
		return lineHeight;
	}
}
