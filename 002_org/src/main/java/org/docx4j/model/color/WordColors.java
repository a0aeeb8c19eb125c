package org.docx4j.model.color;

import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.Color;
import org.docx4j.wml.STThemeColor;
import org.docx4j.wml.U;
import org.docx4j.wml.WordColorValues;

/**
 * WordprocessingML's colours, which are an RGB value, a theme colour and two adjustments of it.
 *
 * <p>Where a theme is in hand the theme colour is computed; the written value is kept when it is within one
 * step of that result, and used alone when there is no theme colour to compute.</p>
 */
public final class WordColors {

	private WordColors() {
	}


	/**
	 * A colour as the XML describes it.
	 *
	 * @param val        <tt>w:val</tt>, normalised
	 * @param themeColor <tt>w:themeColor</tt>
	 * @param themeTint  <tt>w:themeTint</tt>: towards white
	 * @param themeShade <tt>w:themeShade</tt>: towards black
	 * @param theme      the theme in force, if there is one
	 */
	public static ResolvedColor resolve(String val, String themeColor, String themeTint, String themeShade, ThemeColors theme) {

		// May be null when the value is absent or not a colour; it is still returned where no
		// theme colour applies.
		ResolvedColor written = ResolvedColor.ofHex(val);

		// no theme colour, or no theme: the colour as written is all there is
		if (themeColor == null || "none".equals(themeColor) || theme == null) {
			return written;
		}

		ResolvedColor base = theme.wordThemeColor(themeColor);
		// a theme colour not to be found leaves the written one to stand
		if (base == null) {
			return written;
		}

		// a tint takes precedence over a shade
		Integer t = hexByte(themeTint);
		Integer s = hexByte(themeShade);
		// Both attributes are read as hex bytes over 255; 0x80 is 128/255, about 0.502. A
		// malformed tint is treated as absent, letting a shade apply.
		ResolvedColor computed = t != null ? luminance(base, t / 255d, true)
				: s != null ? luminance(base, s / 255d, false) : base;

		// the written value is kept where it is within one step of the computed colour
		return written != null && written.within(computed, 1) ? written : computed;
	}


	/**
	 * As {@link #resolve(String, String, String, String, ThemeColors)}, for an {@link STThemeColor}.
	 */
	public static ResolvedColor resolve(String val, STThemeColor themeColor, String themeTint, String themeShade, ThemeColors theme) {
		return resolve(val, themeColor == null ? null : themeColor.value(), themeTint, themeShade, theme);
	}


	/** <tt>w:val</tt>, normalised by {@link WordColorValues#normalise(String)}.*/
	public static String normalise(String val) {
		return WordColorValues.normalise(val);
	}


	/** Whether <tt>w:val</tt> states a colour, as decided by {@link WordColorValues#stated(String)}.*/
	public static boolean stated(String val) {
		return WordColorValues.stated(val);
	}


	/** A run colour, which may reference the theme.*/
	public static ResolvedColor of(Color c, ThemeColors theme) {
		return c == null ? null : resolve(normalise(c.getVal()), c.getThemeColor(), c.getThemeTint(), c.getThemeShade(), theme);
	}


	/** A shading's fill colour.*/
	public static ResolvedColor fill(CTShd shd, ThemeColors theme) {
		return shd == null ? null : resolve(normalise(shd.getFill()), shd.getThemeFill(), shd.getThemeFillTint(), shd.getThemeFillShade(), theme);
	}


	/** A shading's pattern colour.*/
	public static ResolvedColor pattern(CTShd shd, ThemeColors theme) {
		return shd == null ? null : resolve(normalise(shd.getColor()), shd.getThemeColor(), shd.getThemeTint(), shd.getThemeShade(), theme);
	}


	/** A border's colour.*/
	public static ResolvedColor of(CTBorder border, ThemeColors theme) {
		return border == null ? null : resolve(normalise(border.getColor()), border.getThemeColor(), border.getThemeTint(), border.getThemeShade(), theme);
	}


	public static ResolvedColor of(U u, ThemeColors theme) {
		return u == null ? null : resolve(normalise(u.getColor()), u.getThemeColor(), u.getThemeTint(), u.getThemeShade(), theme);
	}


	// A hex byte, or null where the value is missing, malformed or out of range.
	private static Integer hexByte(String s) {

		if (s == null || s.isEmpty()) return null;
		try {
			int v = Integer.parseInt(s, 16);
			// Only 00 to FF are accepted; a negative value written with a minus sign is also
			// refused here.
			return v < 0 || v > 255 ? null : v;
		} catch (NumberFormatException e) {
			return null;
		}
	}


	/**
	 * <tt>w:themeTint</tt> and <tt>w:themeShade</tt> act on luminance, not on the components.
	 */
	static ResolvedColor luminance(ResolvedColor c, double t, boolean tint) {

		double[] hsl = ColorMath.rgbToHsl(c.getRed() / 255d, c.getGreen() / 255d, c.getBlue() / 255d);
		// A tint blends luminance towards 1: luminance 0.4 with t 0.5 becomes 0.7. A shade scales
		// it: 0.4 becomes 0.2.
		double l = tint ? hsl[2] * t + (1 - t) : hsl[2] * t;
		double[] rgb = ColorMath.hslToRgb(hsl[0], hsl[1], ColorMath.clamp01(l));
		return ResolvedColor.rgb(truncate(rgb[0]), truncate(rgb[1]), truncate(rgb[2]));
	}


	// truncates to 0..255, with a small allowance for floating-point error
	private static int truncate(double v) {
		// The epsilon keeps 1.0 * 255 computed as 254.9999999 from truncating to 254.
		return (int) Math.floor(ColorMath.clamp01(v) * 255d + 1e-9);
	}


}
