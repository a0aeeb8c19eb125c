package org.docx4j.wml;

import java.util.Locale;

/**
 * The value of a WordprocessingML colour attribute (w:val, w:fill, w:color): six hex digits, or
 * "auto". A leading '#' and the sixteen basic colour names are read as well, as other writers
 * produce them.
 */
public final class WordColorValues {

	private static final String NAMES = "black 000000 silver C0C0C0 gray 808080 white FFFFFF maroon 800000 "
			+ "red FF0000 purple 800080 fuchsia FF00FF green 008000 lime 00FF00 olive 808000 "
			+ "yellow FFFF00 navy 000080 blue 0000FF teal 008080 aqua 00FFFF";

	private WordColorValues() {
	}

	/** The value as RRGGBB in upper case; null for "auto", an absent value or anything unreadable. */
	public static String normalise(String val) {
		if (val == null) return null;
		String v = val.trim();
		if (v.startsWith("#")) v = v.substring(1);
		if (v.matches("[0-9A-Fa-f]{6}")) return v.toUpperCase(Locale.ROOT);
		String[] names = NAMES.split(" ");
		for (int i = 0; i < names.length; i += 2) {
			if (names[i].equalsIgnoreCase(v)) return names[i + 1];
		}
		return null;
	}

	/** Whether the value states a colour, rather than "auto" or nothing. */
	public static boolean stated(String val) {
		return normalise(val) != null;
	}
}
