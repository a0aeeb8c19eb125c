/*
 * Reads VML colour strings as six hex digits with no '#'. rgb(v, base) tries each form in a fixed
 * order: an rgb() triple, then a relative fill/line/shadow form worked out from the base colour,
 * then a three-digit shorthand. After that it tries a system keyword, and finally hands the first
 * word to WordColors.normalise. The first form that matches decides the result.
 */
package org.docx4j.model.shapes;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.model.color.WordColors;

/**
 * VML colour expressions as 6-digit hex: {@code #rrggbb}, {@code #rgb},
 * {@code rgb(n, n, n)}, system colour keywords, colour names and the
 * relative forms {@code fill|line|shadow [darken(n)|lighten(n)] [[n]]}.
 */
public final class VmlColours {

	private VmlColours() {}

	private static final Pattern RGB = Pattern.compile(
			"(?i)rgb\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*\\)" );
	private static final Pattern RELATIVE = Pattern.compile(
			"(?i)(fill|line|shadow)(?:\\s+(darken|lighten)\\(\\s*(\\d{1,3})\\s*\\))?"
					+ "\\s*(\\[\\d+\\])?" );

	/**
	 * A VML colour expression as 6-hex, or null when it is unreadable.
	 * Relative forms are not resolvable here (no base colour) and return
	 * null.
	 */
	public static String rgb( String v ) {
		return rgb( v, null );
	}

	/**
	 * A VML colour expression as 6-hex, resolving relative forms against a
	 * 6-hex base colour; null when unreadable, or when a relative form has
	 * no valid base.
	 */
	public static String rgb( String v, String fillcolor ) {
		if ( v == null ) {
			return null;
		}
		v = v.trim();
		final Matcher m = RGB.matcher( v );
		// lookingAt anchors only the start, so any text after the closing parenthesis is ignored.
		// Each part may have up to three digits, and one above 255 gives null, as in rgb(300,0,0).
		if ( m.lookingAt() ) {
			final int r = Integer.parseInt( m.group( 1 ) );
			final int g = Integer.parseInt( m.group( 2 ) );
			final int b = Integer.parseInt( m.group( 3 ) );
			return r > 255 || g > 255 || b > 255 ? null
					: String.format( Locale.ROOT, "%02X%02X%02X", r, g, b );
		}
		final Matcher rel = RELATIVE.matcher( v );
		// matches needs the whole trimmed string to fit, unlike the rgb() test above. A relative
		// form with no valid six-digit base always gives null.
		if ( rel.matches() ) {
			if ( fillcolor == null || !fillcolor.matches( "[0-9A-Fa-f]{6}" ) ) {
				return null;
			}
			// Without darken or lighten, the relative form is simply the base colour in upper
			// case.
			if ( rel.group( 2 ) == null ) {
				return fillcolor.toUpperCase( Locale.ROOT );
			}
			final int n = Math.min( 255, Integer.parseInt( rel.group( 3 ) ) );
			final boolean darken = "darken".equalsIgnoreCase( rel.group( 2 ) );
			final StringBuilder out = new StringBuilder();
			for ( int i = 0; i < 3; i++ ) {
				final int c = Integer.parseInt(
						fillcolor.substring( 2 * i, 2 * i + 2 ), 16 );
				// darken moves each channel toward 0 and lighten toward 255 by the factor n/255,
				// with n capped at 255. For example, base 804020 darkened by 128 gives 402010, and
				// a channel of 80 lightened by 128 gives BF.
				final int o = darken ? Math.round( c * n / 255f )
						: 255 - Math.round( ( 255 - c ) * n / 255f );
				out.append( String.format( Locale.ROOT, "%02X",
						Math.max( 0, Math.min( 255, o ) ) ) );
			}
			return out.toString();
		}
		// From here on only the first whitespace-separated word is kept, so "#abc extra" is read
		// as "#abc".
		v = v.split( "\\s+" )[0];
		if ( v.matches( "#?[0-9A-Fa-f]{3}" ) ) {
			// CSS shorthand: each hex digit doubles.
			final String d = v.startsWith( "#" ) ? v.substring( 1 ) : v;
			final StringBuilder b = new StringBuilder();
			for ( char c : d.toCharArray() ) {
				b.append( c ).append( c );
			}
			return b.toString().toUpperCase( Locale.ROOT );
		}
		final String system = system( v );
		if ( system != null ) {
			return system;
		}
		return WordColors.normalise( v );
	}

	/**
	 * System colour keywords mapped to a fixed light palette; null for
	 * anything else.
	 */
	private static String system( String v ) {
		switch ( v.toLowerCase( Locale.ROOT ) ) {
			case "windowtext": case "buttontext": case "captiontext":
			case "infotext": case "menutext":
				return "000000";
			case "window": case "buttonhighlight": case "highlighttext":
			case "menu":
				return "FFFFFF";
			case "buttonface": case "threedface": case "menubar":
				return "F0F0F0";
			case "buttonshadow": case "threedshadow":
				return "A0A0A0";
			case "graytext":
				return "6D6D6D";
			case "infobackground":
				return "FFFFE1";
			case "highlight":
				return "0078D7";
			default:
				return null;
		}
	}
}
