/*
 * Turns a WordprocessingML border style and size into line geometry and a CSS border-style. parts
 * is the core: it maps each style to the widths of its parallel lines, and null means the style
 * has no line breakdown. widthPt sums those widths, foWidthPt hands off to it, and isMultiLine and
 * style both call parts to decide whether several lines are drawn. Every method is static and
 * keeps no state, so calls can come in any order.
 */
package org.docx4j.model.properties;

import org.docx4j.wml.STBorder;

/**
 * Geometry of a {@link STBorder} line style: how thick the line is and how it
 * is nested. A border of size {@code sz} (eighth-points) and style {@code val}
 * is drawn as one or more parallel lines whose combined width this class
 * describes.
 */
public final class BorderLines {

    private BorderLines() {
    }

    /**
     * The parallel lines a border expands to, in points per line: a single
     * line is {@code {w}}, a double is three lines, a triple five, and the
     * 'Thick ... Gap' styles an outer / inner / outer arrangement.
     * {@code null} when {@code val} is {@code null}, or when the style is
     * not drawn as lines (none, nil, art, optical and wavy styles).
     */
    public static double[] parts(STBorder val, int sz) {
        if (val == null) {
            return null;
        }
        // Dividing by 8.0 rather than 8 keeps fractions: sz 6 gives 0.75 pt, not 0.
        double w = sz / 8.0;    // points
        switch (val) {
            case SINGLE:
            case THICK:
            case DOTTED:
            case DASHED:
            case DOT_DASH:
            case DOT_DOT_DASH:
            case DASH_SMALL_GAP:
            case OUTSET:
            case INSET:
                return new double[] { w };
            case DASH_DOT_STROKED:
                return new double[] { 3.0 };   // fixed width, whatever the size
            case DOUBLE:
                // Each of the three entries equals w, so sz 4 gives {0.5, 0.5, 0.5}, which widthPt
                // sums to 1.5 pt.
                return new double[] { w, w, w };
            case TRIPLE:
                return new double[] { w, w, w, w, w };
            case THIN_THICK_SMALL_GAP:
                // Only the first entry follows the size and the other two stay at 0.75 pt, so sz
                // 24 gives {3, 0.75, 0.75}, 4.5 pt in total.
                return new double[] { w, 0.75, 0.75 };
            case THICK_THIN_SMALL_GAP:
                return new double[] { 0.75, 0.75, w };
            case THIN_THICK_THIN_SMALL_GAP:
                return new double[] { 0.75, 0.75, w, 0.75, 0.75 };
            case THIN_THICK_MEDIUM_GAP:  // medium = size / 2
                // Two entries are half the size, so sz 16 gives {2, 1, 1}, 4 pt in total.
                return new double[] { w, w / 2, w / 2 };
            case THICK_THIN_MEDIUM_GAP:
                return new double[] { w / 2, w / 2, w };
            case THIN_THICK_THIN_MEDIUM_GAP:
                return new double[] { w / 2, w / 2, w, w / 2, w / 2 };
            case THIN_THICK_LARGE_GAP:   // large = size
                return new double[] { 1.5, w, 0.75 };
            case THICK_THIN_LARGE_GAP:
                return new double[] { 0.75, w, 1.5 };
            case THIN_THICK_THIN_LARGE_GAP:
                return new double[] { 0.75, w, 1.5, w, 0.75 };
            case THREE_D_EMBOSS:
            case THREE_D_ENGRAVE:   // light, dark, light, scaled to the size
                // The outer entries never drop below 0.75 pt. sz 8 gives w 1 and m max(0.75, 0.5)
                // = 0.75, so {0.75, 1, 0.75}; sz 24 gives {1.5, 3, 1.5}.
                double m = Math.max(0.75, w / 2);
                return new double[] { m, w, m };
            default:
                return null;        // NONE, NIL, art, optical and wavy styles
        }
    }

    /**
     * The combined drawn width of a border in points: the sum of its
     * {@link #parts(STBorder, int) parts}, or the nominal size for a style
     * without parts. No width when the size is not positive, except for
     * {@code DASH_DOT_STROKED}, which has a fixed width.
     */
    public static double widthPt(STBorder val, int sz) {
        // A zero or negative size gives no width before parts is consulted. DASH_DOT_STROKED is
        // exempt because parts gives it 3 pt whatever sz is, so even sz 0 returns 3.
        if (sz <= 0 && val != STBorder.DASH_DOT_STROKED) {
            return 0;
        }
        double[] p = parts(val, sz);
        // A null style also lands here, since parts returns null for it, so sz 12 then gives 1.5.
        if (p == null) {
            return sz / 8.0;   // styles not drawn as lines: the nominal size
        }
        double sum = 0;
        for (double l : p) {
            sum += l;
        }
        return sum;
    }

    /**
     * The stroke width for an XSL-FO border; the same as {@link #widthPt}.
     */
    public static double foWidthPt(STBorder val, int sz) {
        return widthPt(val, sz);
    }

    /**
     * Whether a style draws as multiple parallel lines rather than one solid
     * stroke. {@code false} for the renderer default ({@code val} {@code null}).
     */
    public static boolean isMultiLine(STBorder val) {
        // Size 8 (1 pt) is only a probe: the answer depends on how many entries parts returns, and
        // no case changes that count with sz.
        double[] p = parts(val, 8);
        return p != null && p.length > 1;
    }

    /**
     * the CSS {@code border-style} for a border line, or {@code null} for the renderer default.
     */
    public static String style(STBorder val) {
        if (val == null) {
            return null;
        }

        // Styles with a CSS keyword of their own are listed here; only the rest fall through to
        // the isMultiLine test.
        switch (val) {
            case SINGLE:
            case THICK:
                return "solid";

            case DOTTED:
                return "dotted";

            case DASHED:
            case DOT_DASH:
            case DOT_DOT_DASH:
            case DASH_SMALL_GAP:
            case DASH_DOT_STROKED:
                return "dashed";

            case OUTSET:
                return "outset";
            case INSET:
                return "inset";

            case THREE_D_EMBOSS:
                return "ridge";
            case THREE_D_ENGRAVE:
                return "groove";

            case NIL:
            case NONE:
                return "none";

            default:
                // DOUBLE, TRIPLE and the 'Thick Gap' styles draw as several
                // parallel lines, for which a double is the closest CSS;
                // any other style has no CSS form.
                return isMultiLine(val) ? "double" : null;
        }
    }

}
