/*
 * Normalises HTML altChunk content so it reads as Unicode: a leading XML declaration is cut from
 * raw bytes or from a string, and the result gets a byte-order mark. For bytes,
 * withoutXmlDeclaration detects a BOM or BOM-less UTF-16, walks code units through codeUnit,
 * skipSpace and declarationEnd, then uses the declaration's encoding pseudo-attribute to keep,
 * validate or transcode the body. Whenever text is transcoded or starts as a string, metaUtf8
 * rewrites <meta> charset declarations to UTF-8. The only shared state is immutable static
 * patterns and sets.
 */
package org.docx4j.openpackaging.parts.WordprocessingML;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares the markup of an HTML altChunk: a leading XML declaration is removed,
 * and markup declared in an encoding other than UTF-8 is re-encoded as UTF-8,
 * its {@code <meta>} encoding declaration rewritten to match.
 */
public final class AltChunkHtml {

	private static final Logger log = LoggerFactory.getLogger(AltChunkHtml.class);

	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	/**
	 * Group 1 is the opening quote, and the backreference makes the closing quote match it; group
	 * 2 is the value.
	 */
	private static final Pattern ENCODING = Pattern.compile("\\bencoding\\s*=\\s*([\"'])([^\"']*)\\1");

	/**
	 * Group 1 is an attribute name; a value lands in group 2 if double-quoted, 3 if single-quoted,
	 * 4 if unquoted. Names can't contain '/', so the slash of a self-closing tag never matches.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile(
			"([^\\s\"'>/=]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

	/**
	 * The value stops at whitespace, ';' or a quote, so "text/html; charset=iso-8859-1" yields
	 * iso-8859-1.
	 */
	private static final Pattern CHARSET_PARAMETER = Pattern.compile(
			"charset\\s*=\\s*[\"']?([^\\s;\"']+)", Pattern.CASE_INSENSITIVE);

	/** Encoding labels that are decoded as windows-1252. */
	public static final Set<String> WINDOWS_1252 = new HashSet<>(Arrays.asList(
			"ansi_x3.4-1968", "ascii", "cp1252", "cp819", "csisolatin1", "ibm819", "iso-8859-1",
			"iso-ir-100", "iso8859-1", "iso88591", "iso_8859-1", "iso_8859-1:1987", "l1",
			"latin1", "us-ascii", "windows-1252", "x-cp1252"));

	private AltChunkHtml() {
	}

	public static boolean appliesTo(AltChunkType altChunkType) {
		return altChunkType == AltChunkType.Html || altChunkType == AltChunkType.Xhtml;
	}

	/**
	 * Removes a leading XML declaration. UTF-16 input stays UTF-16, with a BOM;
	 * anything else comes back as UTF-8 with a BOM, re-encoded when the declaration
	 * names another encoding. Where the declared encoding is unusable or the bytes
	 * don't decode in it, the declaration is cut and the bytes are left as they are.
	 */
	public static byte[] withoutXmlDeclaration(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// A BOM, or UTF-16 recognised by a "<?" without one
		Charset unit = null;
		int from = 0;
		// A UTF-8 BOM is skipped and remembered through from == 3; a UTF-16 BOM sets the code unit
		// and skips two bytes.
		if (startsWith(bytes, 0xEF, 0xBB, 0xBF)) {
			from = 3;
		}
		else if (startsWith(bytes, 0xFF, 0xFE)) {
			unit = StandardCharsets.UTF_16LE;
			from = 2;
		}
		else if (startsWith(bytes, 0xFE, 0xFF)) {
			unit = StandardCharsets.UTF_16BE;
			from = 2;
		}
		else if (startsWith(bytes, 0x3C, 0x00, 0x3F, 0x00)) {
			unit = StandardCharsets.UTF_16LE;
		}
		else if (startsWith(bytes, 0x00, 0x3C, 0x00, 0x3F)) {
			unit = StandardCharsets.UTF_16BE;
		}
		int width = unit == null ? 1 : 2;
		int start = skipSpace(bytes, from, unit, width);
		int end = declarationEnd(bytes, start, unit, width);
		// With no declaration at the start, the input array itself comes back, with no BOM added
		// and no meta rewrite.
		if (end < 0) {
			return bytes;
		}
		// ISO-8859-1 maps each byte to one char and never fails, so the ASCII pseudo-attribute is
		// readable whatever the real single-byte encoding.
		String header = new String(bytes, start, end - start,
				unit == null ? StandardCharsets.ISO_8859_1 : unit);
		byte[] rest = Arrays.copyOfRange(bytes, skipSpace(bytes, end, unit, width), bytes.length);
		// UTF-16 is never transcoded, and gets a BOM even when it was detected without one.
		if (unit == StandardCharsets.UTF_16LE) {
			return concat(new byte[] { (byte) 0xFF, (byte) 0xFE }, rest);
		}
		if (unit == StandardCharsets.UTF_16BE) {
			return concat(new byte[] { (byte) 0xFE, (byte) 0xFF }, rest);
		}
		// With a UTF-8 BOM the declared encoding is not consulted and the body isn't validated.
		if (from == 3) {
			return concat(UTF8_BOM, rest);
		}
		// Without an encoding pseudo-attribute the declaration means UTF-8
		Matcher matcher = ENCODING.matcher(header);
		String name = matcher.find() ? matcher.group(2).trim() : null;
		Charset declared = name == null ? StandardCharsets.UTF_8 : charset(name);
		// charset returns null both for unknown names and for encodings that couldn't have written
		// the declaration in ASCII.
		if (declared == null) {
			log.warn("An HTML altChunk's XML declaration names " + name
					+ ", which isn't an encoding these bytes can be in; the declaration is cut, the bytes left as they are");
			return rest;
		}
		if (declared.equals(StandardCharsets.UTF_8)) {
			if (decode(rest, StandardCharsets.UTF_8) != null) {
				return concat(UTF8_BOM, rest);
			}
			log.warn("An HTML altChunk declared UTF-8 isn't; the declaration is cut, the bytes left as they are");
			return rest;
		}
		String decoded = decode(rest, declared);
		if (decoded == null) {
			log.warn("An HTML altChunk declared " + name
					+ " isn't; the declaration is cut, the bytes left as they are");
			return rest;
		}
		// Only this transcoding path and the string variant rewrite <meta> declarations; bodies
		// already in UTF-8 keep theirs.
		return concat(UTF8_BOM, metaUtf8(decoded).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Works on decoded text, so no detection is needed; markup must not be null. Leading
	 * whitespace is kept when no declaration follows it.
	 */
	public static byte[] utf8WithoutXmlDeclaration(String markup) {
		String chunk = markup.startsWith("\uFEFF") ? markup.substring(1) : markup;
		int from = 0;
		while (from < chunk.length() && space(chunk.charAt(from))) {
			from++;
		}
		// The character after "<?xml" must exist and be whitespace or '?', so "<?xml-stylesheet"
		// isn't cut; an unclosed declaration stays.
		if (chunk.startsWith("<?xml", from) && from + 5 < chunk.length()
				&& (space(chunk.charAt(from + 5)) || chunk.charAt(from + 5) == '?')) {
			int end = chunk.indexOf("?>", from + 5);
			if (end >= 0) {
				from = end + 2;
				while (from < chunk.length() && space(chunk.charAt(from))) {
					from++;
				}
				chunk = chunk.substring(from);
			}
		}
		return concat(UTF8_BOM, metaUtf8(chunk).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Rewrites the encoding named by each {@code <meta>} charset attribute or
	 * http-equiv content-type declaration to UTF-8; the rest of the text is left
	 * as it is.
	 */
	static String metaUtf8(String text) {
		// Created only when a tag changes, so unchanged input returns the same String instance.
		StringBuilder result = null;
		int copied = 0;
		int from = 0;
		// Each pass resumes just past the '>' of the tag examined; copied marks how much of text
		// is already in result.
		for (int start; (start = metaStart(text, from)) >= 0; from = text.indexOf('>', start) + 1) {
			int end = text.indexOf('>', start + "<meta".length());
			if (end < 0) {
				break;
			}
			String tag = text.substring(start, end + 1);
			String converted = metaTagUtf8(tag);
			if (!converted.equals(tag)) {
				if (result == null) {
					result = new StringBuilder(text.length());
				}
				result.append(text, copied, start).append(converted);
				copied = end + 1;
			}
		}
		return result == null ? text : result.append(text, copied, text.length()).toString();
	}

	private static int metaStart(String text, int from) {
		for (int at = text.indexOf('<', from); at >= 0; at = text.indexOf('<', at + 1)) {
			// A tag whose name is cut off by the end of the input isn't one
			int nameEnd = at + "<meta".length();
			// Any later '<' is nearer the end, so if this one can't hold "<meta" none can.
			if (nameEnd > text.length()) {
				return -1;
			}
			// Case-insensitive, and the name must end there: "<metadata" is skipped while "<META "
			// or "<meta>" count.
			if (text.regionMatches(true, at + 1, "meta", 0, 4)
					&& (nameEnd == text.length()
							|| !Character.isLetterOrDigit(text.charAt(nameEnd))
							&& text.charAt(nameEnd) != '_')) {
				return at;
			}
		}
		return -1;
	}

	private static String metaTagUtf8(String tag) {
		Matcher matcher = ATTRIBUTE.matcher(tag);
		// The region skips "<meta" and the final '>', but match offsets stay relative to the whole
		// tag, which the substring splices below rely on.
		matcher.region("<meta".length(), tag.length() - 1);
		int charsetFrom = -1;
		int charsetTo = -1;
		int contentFrom = -1;
		int contentTo = -1;
		boolean mimeType = false;
		while (matcher.find()) {
			// When an attribute repeats, the last occurrence wins.
			int group = matcher.group(2) != null ? 2 : matcher.group(3) != null ? 3
					: matcher.group(4) != null ? 4 : 0;
			if (group == 0) {
				// Attributes without a value are ignored
				continue;
			}
			String name = matcher.group(1).toLowerCase(Locale.ROOT);
			if (name.equals("charset")) {
				charsetFrom = matcher.start(group);
				charsetTo = matcher.end(group);
			}
			else if (name.equals("http-equiv")) {
				mimeType = matcher.group(group).trim().equalsIgnoreCase("content-type");
			}
			else if (name.equals("content")) {
				contentFrom = matcher.start(group);
				contentTo = matcher.end(group);
			}
		}
		// A charset attribute takes precedence over an http-equiv content-type
		if (charsetFrom >= 0) {
			// The trimmed label is compared, but the whole value span is replaced: charset="
			// latin1 " becomes charset="UTF-8".
			if (utf8(tag.substring(charsetFrom, charsetTo).trim())) {
				return tag;
			}
			return tag.substring(0, charsetFrom) + "UTF-8" + tag.substring(charsetTo);
		}
		if (mimeType && contentFrom >= 0) {
			// The search is confined to the content value, so content="text/html;
			// charset=windows-1252" becomes content="text/html; charset=UTF-8".
			Matcher content = CHARSET_PARAMETER.matcher(tag);
			content.region(contentFrom, contentTo);
			if (content.find() && !utf8(content.group(1))) {
				return tag.substring(0, content.start(1)) + "UTF-8" + tag.substring(content.end(1));
			}
		}
		return tag;
	}

	private static boolean utf8(String label) {
		String l = label.toLowerCase(Locale.ROOT);
		return l.equals("utf-8") || l.equals("utf8") || l.equals("unicode-1-1-utf-8");
	}

	private static Charset charset(String name) {
		// These labels map to windows-1252 before any platform lookup, so "ascii" or "ISO-8859-1"
		// decode as windows-1252.
		if (WINDOWS_1252.contains(name.toLowerCase(Locale.ROOT))) {
			return Charset.forName("windows-1252");
		}
		Charset charset;
		try {
			charset = Charset.forName(name);
		}
		catch (IllegalArgumentException e) {
			// forName reports illegal and unsupported names with IllegalArgumentException
			// subclasses; either means no usable charset.
			return null;
		}
		// Only an encoding that writes "<?xml" as ASCII does can have declared itself
		boolean invisible = charset.canEncode()
				&& Arrays.equals("<?xml".getBytes(charset), "<?xml".getBytes(StandardCharsets.US_ASCII));
		return invisible ? charset : null;
	}

	/**
	 * Decodes the bytes, or returns null when they aren't valid in the charset;
	 * windows-1252 decodes leniently, replacing what it can't map.
	 */
	private static String decode(byte[] bytes, Charset charset) {
		// Replacement means the windows-1252 labels never fail to decode; every other charset
		// reports bad input and yields null.
		CodingErrorAction action = charset.name().equals("windows-1252")
				? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
		try {
			return charset.newDecoder().onMalformedInput(action).onUnmappableCharacter(action)
					.decode(ByteBuffer.wrap(bytes)).toString();
		}
		catch (CharacterCodingException e) {
			return null;
		}
	}

	/**
	 * The index just past the "?&gt;" that closes an XML declaration starting at i,
	 * or -1 when no declaration starts there or it isn't closed.
	 */
	private static int declarationEnd(byte[] b, int i, Charset unit, int width) {
		String target = "<?xml";
		for (int k = 0; k < target.length(); k++) {
			// Code units compare with chars, so single bytes and UTF-16 match alike; a unit past
			// the end reads -1 and fails.
			if (codeUnit(b, i + k * width, unit) != target.charAt(k)) {
				return -1;
			}
		}
		int next = codeUnit(b, i + target.length() * width, unit);
		if (next < 0 || (!space((char) next) && next != '?')) {
			return -1;
		}
		// Needs two units left, so "<?xml?>" is found. Single-byte "<?xml version='1.0'?>" at 0
		// returns 21; in UTF-16 it ends 42 bytes past i.
		for (int j = i + target.length() * width; codeUnit(b, j + width, unit) >= 0; j += width) {
			if (codeUnit(b, j, unit) == '?' && codeUnit(b, j + width, unit) == '>') {
				return j + 2 * width;
			}
		}
		return -1;
	}

	private static int skipSpace(byte[] b, int i, Charset unit, int width) {
		for (int c; (c = codeUnit(b, i, unit)) >= 0 && space((char) c); i += width) {
		}
		return i;
	}

	/** The code unit at i, or -1 when a code unit's full width doesn't fit. */
	private static int codeUnit(byte[] b, int i, Charset unit) {
		if (unit == StandardCharsets.UTF_16LE) {
			// Low byte first: bytes 3C 00 give '<'. A lone trailing byte reads -1, ending any
			// scan.
			return i + 1 < b.length ? (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8) : -1;
		}
		if (unit == StandardCharsets.UTF_16BE) {
			return i + 1 < b.length ? ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF) : -1;
		}
		return i < b.length ? b[i] & 0xFF : -1;
	}

	// Whitespace as XML allows it
	private static boolean space(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	/**
	 * Bytes compare unsigned, so prefixes like 0xEF match; an array shorter than the prefix never
	 * matches.
	 */
	private static boolean startsWith(byte[] b, int... prefix) {
		if (b.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if ((b[i] & 0xFF) != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

}
