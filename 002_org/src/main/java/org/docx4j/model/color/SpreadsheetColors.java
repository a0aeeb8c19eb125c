package org.docx4j.model.color;

import java.util.List;

import org.xlsx4j.sml.CTColor;
import org.xlsx4j.sml.CTIndexedColors;
import org.xlsx4j.sml.CTRgbColor;

public final class SpreadsheetColors {

	private SpreadsheetColors() {
	}

	public static ResolvedColor resolve(CTColor c, ThemeColors theme, CTIndexedColors indexedColors) {

		// A null colour and an automatic one both answer null, so callers fall back to whatever
		// the context supplies.
		if (c == null ||  Boolean.TRUE.equals(c.isAuto()) ) { // an automatic colour depends on its context
			return null;
		}

		ResolvedColor base = null;
		// Only one source is read, in the order rgb, theme, indexed; a colour carrying several
		// takes the first.
		if (c.getRgb() != null) {
			base = argb(c.getRgb());
		} else if (c.getTheme() != null) {
			base = theme == null ? null : theme.sheetThemeColor(c.getTheme().intValue());
		} else if (c.getIndexed() != null) {
			base = indexed(c.getIndexed().intValue(), indexedColors);
		}
		if (base == null) return null;

		// A tint of exactly zero returns the base untouched, avoiding a round trip through HLS
		// that could shift a component.
		double tint = c.getTint();
		return tint == 0d ? base : tint(base, tint);
	}

	/** Indexed colours come from the workbook's own palette where it has an override, else from the built-in one.*/
	public static ResolvedColor indexed(int i, CTIndexedColors indexedColors) {

		// Only the first 64 indices can be overridden by the workbook's palette; an override
		// without rgb falls through to the built-in table.
		if (indexedColors != null && i >= 0 && i < 64) {
			List<CTRgbColor> custom = indexedColors.getRgbColor();
			if (i < custom.size() && custom.get(i).getRgb() != null) {
				return argb(custom.get(i).getRgb());
			}
		}
		return i >= 0 && i < ColorTables.INDEXED.length ? ResolvedColor.ofHex(ColorTables.INDEXED[i]) : null;
	}

	private static ResolvedColor argb(byte[] b) {

		// Four bytes are ARGB and the alpha is dropped; any length other than 3 or 4 gives null.
		if (b.length == 4) return ResolvedColor.rgb(b[1] & 0xFF, b[2] & 0xFF, b[3] & 0xFF);
		if (b.length == 3) return ResolvedColor.rgb(b[0] & 0xFF, b[1] & 0xFF, b[2] & 0xFF);
		return null;
	}

	/**
	 * Shift a colour's luminance by {@code tint}: negative darkens, positive lightens.
	 * The resulting luminance is held within 0..240.
	 */
	static ResolvedColor tint(ResolvedColor c, double tint) {

		int[] hls = ColorMath.rgbToHls240(c.getRed(), c.getGreen(), c.getBlue());
		// Darkening scales luminance down; lightening moves it towards 240 by the same fraction.
		// With luminance 120, tint 0.5 gives 120*0.5 + 120 = 180, and tint -0.5 gives 60.
		double l = tint < 0d
				? hls[1] * (1 + tint)
				: hls[1] * (1 - tint) + (240d - 240d * (1 - tint));
		// Without the nudge a result such as 179.999 would truncate to 179.
		int li = (int) (l + 0.02);                             // +0.02 to round up in most cases
		if (li < 0) li = 0;
		if (li > 240) li = 240;
		int[] rgb = ColorMath.hls240ToRgb(hls[0], li, hls[2]);
		return ResolvedColor.rgb(rgb[0], rgb[1], rgb[2]);
	}


}
