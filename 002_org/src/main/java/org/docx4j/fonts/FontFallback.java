package org.docx4j.fonts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Sorts a font family into the generic CSS family that best stands in for it when the face
 * itself is missing: by the family's name, from a list of common faces and from words in the
 * name.
 */
public final class FontFallback {

	/** A generic family; UNKNOWN when the name tells nothing. */
	public enum FontClass {
		SERIF, SANS, MONO, UNKNOWN
	}

	private static final Set<String> MONO = set("courier", "courier new", "consolas", "lucida console",
			"lucida sans typewriter", "menlo", "monaco", "andale mono", "ms gothic", "simsun-extb", "fixedsys",
			"liberation mono", "dejavu sans mono", "cousine", "inconsolata", "source code pro", "cascadia code",
			"cascadia mono", "ocr a extended", "letter gothic");
	private static final Set<String> SERIF = set("times", "times new roman", "cambria", "georgia", "garamond",
			"book antiqua", "palatino", "palatino linotype", "bookman old style", "century", "century schoolbook",
			"constantia", "baskerville old face", "bodoni mt", "perpetua", "rockwell", "sylfaen", "tinos",
			"caladea", "gelasio", "liberation serif", "dejavu serif", "mincho", "ms mincho", "simsun", "batang",
			"mingliu", "pmingliu", "big caslon", "didot", "charter", "minion pro");
	private static final Set<String> SANS = set("arial", "helvetica", "calibri", "calibri light", "verdana",
			"tahoma", "segoe ui", "trebuchet ms", "candara", "corbel", "gill sans", "gill sans mt", "franklin gothic",
			"century gothic", "lucida sans", "lucida grande", "microsoft sans serif", "aptos", "arimo", "carlito",
			"liberation sans", "dejavu sans", "open sans", "roboto", "noto sans", "ms gothic ui", "meiryo",
			"yu gothic", "microsoft yahei", "simhei", "malgun gothic", "dotum", "gulim", "arial narrow",
			"arial black", "impact", "futura", "myriad pro", "source sans pro");

	private FontFallback() {
	}

	/** The generic family of a face; UNKNOWN for null and for names nothing tells about. */
	public static FontClass classOf(String face) {
		if (face == null) return FontClass.UNKNOWN;
		String f = face.trim().toLowerCase(Locale.ROOT);
		if (f.isEmpty()) return FontClass.UNKNOWN;
		if (MONO.contains(f)) return FontClass.MONO;
		if (SERIF.contains(f)) return FontClass.SERIF;
		if (SANS.contains(f)) return FontClass.SANS;
		// Words in the name: "mono" before "sans", so "DejaVu Sans Mono" is monospace.
		if (f.contains("mono") || f.contains("courier") || f.contains("typewriter") || f.contains("code"))
			return FontClass.MONO;
		if (f.contains("sans") || f.contains("gothic") || f.contains("grotesk") || f.contains("arial")
				|| f.contains("helvetica"))
			return FontClass.SANS;
		if (f.contains("serif") || f.contains("roman") || f.contains("times") || f.contains("mincho")
				|| f.contains("garamond") || f.contains("antiqua") || f.contains("song"))
			return FontClass.SERIF;
		return FontClass.UNKNOWN;
	}

	private static Set<String> set(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}
}
