/*
 * A SYMBOL field: SYMBOL code [\a, \\u or \j] [\f font] [\s size] [\h]. The code is decimal or, with a
 * 0x prefix, hexadecimal. the u switch reads it as a Unicode code point, \j as a Shift-JIS code, and \a (the
 * default) as a code of the ANSI code page (windows-1252) where it is below 256; a larger code is
 * taken as a code point.
 */
package org.docx4j.model.fields;

import java.nio.charset.Charset;
import java.util.Locale;

public final class SymbolField {

	private final String text;

	private SymbolField(String text) {
		this.text = text;
	}

	public static SymbolField of(FieldInstruction instruction) {
		String arg = instruction.getArgument();
		Integer code = code(arg);
		if (code == null) {
			return new SymbolField("");
		}
		int c = code;
		String text;
		if (instruction.hasSwitch("\\u")) {
			text = Character.isValidCodePoint(c) ? new String(Character.toChars(c)) : "";
		} else if (instruction.hasSwitch("\\j")) {
			byte[] b = c > 0xFF ? new byte[] { (byte) (c >> 8), (byte) c } : new byte[] { (byte) c };
			text = new String(b, Charset.forName("Shift_JIS"));
		} else if (c < 256) {
			text = new String(new byte[] { (byte) c }, Charset.forName("windows-1252"));
		} else {
			text = Character.isValidCodePoint(c) ? new String(Character.toChars(c)) : "";
		}
		return new SymbolField(text);
	}

	private static Integer code(String arg) {
		if (arg == null) {
			return null;
		}
		String a = arg.trim().toLowerCase(Locale.ROOT);
		try {
			return a.startsWith("0x") ? Integer.parseInt(a.substring(2), 16) : Integer.parseInt(a);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The character the field shows (empty when the code cannot be read). */
	public String getText() {
		return text;
	}
}
