/*
 * Builds, per font file, a lookup from a pair of 16-bit glyph ids to a signed kerning value, and
 * caches it by URI string. of() consults the cache. On a miss, load() either opens the file as a
 * channel (file scheme) or reads the whole stream into memory, then hands a Tables reader to the
 * shared parser. The parser checks the sfnt header, scans the table directory for head and kern,
 * takes units-per-em from head and walks the kern subtables. Any failure or empty result is cached
 * as the NONE marker and reported to callers as null.
 */
package org.docx4j.fonts;

/**
 * Reads the plain TrueType/OpenType <b>{@code kern}</b> table
 * (format&nbsp;0 pairs) from a font file: for each glyph pair,
 * the adjustment to apply between two adjacent characters, in
 * the font's units-per-em.
 *
 * <p>Files are read sparsely (the table directory, then the
 * {@code kern} and {@code head} tables) and the result is
 * cached per URI.
 *
 * <p>Only the {@code kern} table is read; GPOS is not.
 */
public final class KernTable {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(KernTable.class);

	/** URI -> table, or a negative marker for "no kerning data". */
	private static final java.util.Map<String, KernTable> CACHE =
			new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Shared marker for a font without usable pairs. ConcurrentHashMap rejects null values, so
	 * failures are cached as this instance and of() turns it back into null.
	 */
	private static final KernTable NONE = new KernTable(new java.util.HashMap<>(), 0);

	/** (previous glyph << 16 | next glyph) to kerning value. */
	private final java.util.Map<Integer, Integer> pairs;
	/**
	 * Taken from the head table; read() never builds a table with 0 here.
	 */
	private final int unitsPerEm;

	private KernTable(final java.util.Map<Integer, Integer> p, final int upem) {
		this.pairs = p;
		this.unitsPerEm = upem;
	}

	/**
	 * Kerning table of the font file at the given URI, or
	 * {@code null} if it cannot be read or carries no format-0
	 * horizontal pairs.
	 */
	public static KernTable of(final java.net.URI uri) {
		if (uri == null) {
			return null;
		}
		// The cache key is the URI string, so two different spellings of the same file are loaded
		// and cached separately.
		KernTable t = CACHE.get(uri.toString());
		if (t == null) {
			t = load(uri);
			// Two threads may load the same URI at once; putIfAbsent keeps the first result
			// stored, and the later caller returns that one, so all callers share one instance.
			final KernTable before = CACHE.putIfAbsent(uri.toString(), t);
			if (before != null) {
				t = before;
			}
		}
		return t == NONE ? null : t;
	}

	/** Sparse channel access for files, whole-stream for other URIs. */
	private interface Tables {
		/** The bytes at {@code offset}, up to {@code length}; possibly shorter near EOF. */
		java.nio.ByteBuffer at(long offset, int length) throws java.io.IOException;
	}

	private static final class FileTables implements Tables {
		private final java.nio.channels.FileChannel ch;

		FileTables(final java.nio.channels.FileChannel ch) {
			this.ch = ch;
		}

		@Override
		public java.nio.ByteBuffer at(final long offset, final int length) throws java.io.IOException {
			// The buffer is sized to what the file holds past offset. For example, 12 bytes asked
			// at offset 100 of a 105-byte file gives 5, and an offset at or past the end gives 0.
			final java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(
					(int) Math.max(0, Math.min(length, ch.size() - offset)));
			// Positional reads leave the channel position untouched. The loop repeats until the
			// buffer is full or a read returns 0 or -1 at end of file.
			while (b.hasRemaining() && ch.read(b, offset + b.position()) > 0) {
				// fill
			}
			b.flip();
			return b;
		}
	}

	private static KernTable load(final java.net.URI uri) {
		try {
			final KernTable read;
			// Only the file scheme gets sparse reads; any other URI is read whole into memory
			// first.
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(
						java.nio.file.Paths.get(uri))) {
					read = read(new FileTables(ch));
				}
			} else {
				try (java.io.InputStream in = uri.toURL().openStream()) {
					final java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
					in.transferTo(b);
					read = read(java.nio.ByteBuffer.wrap(b.toByteArray()));
				}
			}
			return read == null ? NONE : read;
		} catch (final Exception e) {
			log.debug("No kern table read from " + uri + ": " + e);
			return NONE;
		}
	}

	/** The {@code kern} table of a complete in-memory font file. */
	static KernTable read(final java.nio.ByteBuffer f) {
		try {
			return read((offset, length) -> {
				final java.nio.ByteBuffer d = f.duplicate();
				// An offset past the buffer's limit makes position() throw; the catch below turns
				// that into null.
				d.position((int) offset);
				d.limit((int) Math.min(f.limit(), offset + length));
				return d.slice();
			});
		} catch (final java.io.IOException | RuntimeException e) {
			return null;
		}
	}

	private static KernTable read(final Tables file) throws java.io.IOException {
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
		long head = -1, kern = -1;
		int kernLength = 0;
		// Stops at the last whole 16-byte record the directory buffer holds, even if numTables
		// claims more.
		for (int i = 0; i < numTables && 16 * i + 16 <= dir.remaining(); i++) {
			final int rec = 16 * i;
			final int t = dir.getInt(rec);
			// Offsets are unsigned 32-bit, so the mask keeps values above 2^31 positive instead of
			// negative.
			final long offset = dir.getInt(rec + 8) & 0xFFFFFFFFL;
			if (t == 0x68656164) { // 'head'
				head = offset;
			} else if (t == 0x6B65726E) { // 'kern'
				kern = offset;
				// A length with the top bit set reads negative here and counts as 0 in the read
				// below.
				kernLength = dir.getInt(rec + 12);
			}
		}
		if (head < 0 || kern < 0) {
			return null;
		}
		final java.nio.ByteBuffer hd = file.at(head, 54);
		// A head table shorter than 20 bytes yields 0, which the check below rejects.
		final int upem = hd.remaining() < 20 ? 0 : (hd.getShort(18) & 0xFFFF);
		// the declared table length plus 256 KiB of slack; reads stop
		// at the end of the file.
		final java.nio.ByteBuffer f = file.at(kern, Math.max(kernLength, 0) + (1 << 18));
		if (upem == 0 || f.remaining() < 4 || (f.getShort(0) & 0xFFFF) != 0) {
			return null; // no units, or not a version 0 table
		}
		final int nTables = f.getShort(2) & 0xFFFF;
		final java.util.Map<Integer, Integer> pairs = new java.util.HashMap<>();
		int at = 4;
		// 14 bytes is the subtable header plus the format-0 header that precedes the 6-byte pair
		// records. A subtable whose headers run past the buffer ends the walk.
		for (int s = 0; s < nTables && at + 14 <= f.remaining(); s++) {
			final int length = f.getShort(at + 2) & 0xFFFF;
			final int coverage = f.getShort(at + 4) & 0xFFFF;
			// The high byte of coverage is the format; the low bits are the flags tested below.
			final int format = coverage >> 8;
			final boolean horizontal = (coverage & 0x1) != 0;
			final boolean minimum = (coverage & 0x2) != 0;
			final boolean cross = (coverage & 0x4) != 0;
			final boolean override = (coverage & 0x8) != 0;
			if (format == 0) {
				final int nPairs = f.getShort(at + 6) & 0xFFFF;
				// Format-0 subtables for minimum values or cross-stream kerning are skipped, but
				// the walk goes on to the next subtable.
				if (horizontal && !minimum && !cross) {
					int q = at + 14;
					for (int p = 0; p < nPairs && q + 6 <= f.remaining(); p++, q += 6) {
						// Example: glyph 3 followed by glyph 5 gives key 0x00030005; both ids are
						// masked so sign bits never spread into the key.
						final int key = ((f.getShort(q) & 0xFFFF) << 16) | (f.getShort(q + 2) & 0xFFFF);
						// The value is signed, hence no mask.
						final int v = f.getShort(q + 4);
						if (override) {
							pairs.put(key, v);
						} else {
							// Without the override flag, values for one pair add up across
							// subtables: -40 then -10 gives -50. With the flag, the later
							// subtable's value replaces the sum so far.
							pairs.merge(key, v, Integer::sum);
						}
					}
				}
			} else {
				// a subtable format other than 0 ends the walk;
				// keep the pairs read so far.
				break;
			}
			// The stored 16-bit length cannot describe a subtable of more than 65535 bytes, so the
			// size derived from the pair count wins when larger. For example, 12000 pairs need 14
			// + 72000 = 72014 bytes.
			at += Math.max(length, 14 + 6 * (f.getShort(at + 6) & 0xFFFF));
		}
		return pairs.isEmpty() ? null : new KernTable(pairs, upem);
	}

	/**
	 * The kerning to apply between glyph {@code left} and the
	 * following glyph {@code right}, in the font's units-per-em
	 * (negative closes the gap).
	 */
	public int pair(final int left, final int right) {
		// Matches the key built in read(): left in the high half, right masked to 16 bits.
		final Integer v = pairs.get((left << 16) | (right & 0xFFFF));
		return v == null ? 0 : v;
	}

	public int getUnitsPerEm() {
		return unitsPerEm;
	}

	/** Number of kerned pairs. */
	public int size() {
		return pairs.size();
	}
}
