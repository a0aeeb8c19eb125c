/*
 * Helpers shared by the run text-effect properties: colour formatting for CSS and FO, a number
 * formatter that does not depend on the locale, and a once-per-kind warning for effects that
 * cannot be drawn. REPORTED is static, so once a kind has been warned about it is logged only at
 * DEBUG for the rest of the JVM's life, across all documents. The concurrent set lets several
 * threads report at once.
 */
package org.docx4j.model.properties.run;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.docx4j.convert.out.ConversionReport;
import org.docx4j.model.color.ResolvedColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared CSS formatting for body text effects ({@code w14:textFill},
 * {@code w14:textOutline}, {@code a:outerShdw} / {@code a:glow}), plus the
 * reporting of the pieces that cannot be drawn: logged at WARN the first
 * time a given kind is met, and at DEBUG after that.
 */
final class TextEffectCss {

    private static final Logger log = LoggerFactory.getLogger(TextEffectCss.class);

    /** the kinds already logged at WARN */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private TextEffectCss() {}

    /** a resolved colour as CSS: {@code rgba(...)} with alpha to 3 places,
     *  or {@code #RRGGBB} when opaque. */
    static String css(ResolvedColor c) {
        // Alpha counts 100000 as fully opaque, so 50000 gives rgba(r, g, b, 0.5).
        if (c.getAlpha() >= 100000) {
            return "#" + c.toHex();
        }
        return "rgba(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue()
                + ", " + number(c.getAlpha() / 100000.0, 3) + ")";
    }

    /** a resolved colour as FO: {@code #RRGGBB}. */
    static String fo(ResolvedColor c) {
        // Alpha is dropped, so a translucent colour is written fully opaque in FO.
        return "#" + c.toHex();
    }

    /** a number to {@code places}, trailing zeros trimmed, no grouping
     *  separators, never {@code -0}. */
    static String number(double v, int places) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale. With
        // places 3, 1.25 formats as 1.250 and is trimmed to 1.25, and 2.0 ends as 2.
        String s = String.format(Locale.ROOT, "%." + places + "f", v);
        if (s.indexOf('.') >= 0) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        // -0.0001 at 3 places formats as -0.000 and trims to -0, which is replaced with 0.
        return "-0".equals(s) ? "0" : s;
    }

    /**
     * Report a text effect that cannot be drawn. Always passed to
     * ConversionReport.report; the first occurrence of each kind is also a
     * WARN line, later ones only DEBUG, so a repetitive document does not
     * drown the log.
     */
    static void report(String what) {
        ConversionReport.report("render.wordart.body_effect", what);
        // add returns true only for the first caller with a given string, even when calls run at
        // the same time.
        if (REPORTED.add(what)) {
            log.warn("render.wordart.body_effect: " + what + " (reported once)");
        } else if (log.isDebugEnabled()) {
            log.debug("render.wordart.body_effect: " + what);
        }
    }
}
