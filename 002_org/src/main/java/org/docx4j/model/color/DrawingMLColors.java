/*
 * Turns DrawingML colour objects, fill properties and theme style references into resolved colours
 * and fill classifications. Colour resolution runs in a fixed order: unwrap the JAXB element, pick
 * the colour child out of any wrapper (kind), build an unmodified RGB base (base), then run that
 * colour's modifier list (transforms, transformUnrounded). transform rounds the result into a
 * ResolvedColor. fill and lineFill classify fill objects, and fillReference and lineReference
 * index into the theme's format scheme. Before classifying an entry, they pass a theme from
 * withPlaceholder that carries the reference's own resolved colour. The class is stateless apart
 * from the logger, so every call depends only on its arguments.
 */
package org.docx4j.model.color;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTAngle;
import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTColor;
import org.docx4j.dml.CTFixedPercentage;
import org.docx4j.dml.CTFontReference;
import org.docx4j.dml.CTGradientFillProperties;
import org.docx4j.dml.CTGroupFillProperties;
import org.docx4j.dml.CTHslColor;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNoFillProperties;
import org.docx4j.dml.CTPatternFillProperties;
import org.docx4j.dml.CTPercentage;
import org.docx4j.dml.CTPositiveFixedAngle;
import org.docx4j.dml.CTPositiveFixedPercentage;
import org.docx4j.dml.CTPositivePercentage;
import org.docx4j.dml.CTPresetColor;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTScRgbColor;
import org.docx4j.dml.CTSchemeColor;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTStyleMatrix;
import org.docx4j.dml.CTStyleMatrixReference;
import org.docx4j.dml.CTSystemColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DrawingML colour / fill / line resolution: colour choices with their
 * {@code a:} modifier chains, fill properties, and the theme's indexed style
 * lists ({@code fillStyleLst} / {@code bgFillStyleLst} / {@code lnStyleLst})
 * with their {@code phClr} placeholder.
 */
public final class DrawingMLColors {

    /**
     * Used only for debug messages about unresolved scheme colours and ignored transform names;
     * resolution never fails on those cases.
     */
    private static final Logger log = LoggerFactory.getLogger(DrawingMLColors.class);

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private DrawingMLColors() {}

    // ------------------------------------------------------------------
    // Colour resolution
    // ------------------------------------------------------------------

    /**
     * Resolve any colour-bearing DrawingML object to a [ResolvedColor] *with*
     * its {@code a:} modifier chain applied. Accepts a raw colour choice
     * ({@code CTSRgbColor}, {@code CTSchemeColor}, {@code CTScRgbColor},
     * {@code CTHslColor}, {@code CTSystemColor}, {@code CTPresetColor}), a
     * {@code CTColor} / {@code CTSolidColorFillProperties} wrapper, a
     * fill-reference (whose embedded colour gives the {@code phClr}), or a
     * {@code CTFontReference}. Whatever is passed is first peeled of any JAXB
     * wrapper. Returns {@code null} when no base colour can be resolved.
     */
    public static ResolvedColor resolve(Object colour, ThemeColors theme) {
        // Unwrapping first lets a JAXBElement around a wrapper such as CTSolidColorFillProperties
        // reach kind. A wrapper with no colour child yields null here, so nothing further runs.
        Object c = kind(XmlUtils.unwrap(colour));
        if (c == null) {
            return null;
        }
        ResolvedColor base = base(c, theme);
        if (base == null) {
            return null;
        }
        // The modifier list is read from the bare colour child, not from the wrapper; a null or
        // empty list returns the base unchanged.
        return transform(base, transforms(c));
    }

    /**
     * Like [resolve] but returns the transformed colour without byte rounding,
     * as {@code {r, g, b, alpha}} with the channels in {@code 0..1} and the
     * alpha clamped to {@code 0..1}. Returns {@code null} when no base colour
     * can be resolved.
     */
    public static double[] resolveUnrounded(Object colour, ThemeColors theme) {
        Object c = kind(XmlUtils.unwrap(colour));
        if (c == null) {
            return null;
        }
        ResolvedColor base = base(c, theme);
        if (base == null) {
            return null;
        }
        // The fifth element (the lum-last flag) is dropped here. Only alpha is clamped, so the
        // channels are returned exactly as the engine produced them.
        double[] t = transformUnrounded(base, transforms(c));
        return new double[] {t[0], t[1], t[2], ColorMath.clamp01(t[3])};
    }

    /** Pick the actual colour child out of the various colour-bearing wrappers. */
    private static Object kind(Object o) {
        // Every wrapper is searched in the same priority order: srgb, scheme, scrgb, hsl, sys,
        // prst. If more than one is set, only the first non-null one is used.
        if (o instanceof CTColor) {
            CTColor h = (CTColor) o;
            return first(h.getSrgbClr(), h.getSchemeClr(), h.getScrgbClr(), h.getHslClr(), h.getSysClr(), h.getPrstClr());
        }
        if (o instanceof CTSolidColorFillProperties) {
            CTSolidColorFillProperties h = (CTSolidColorFillProperties) o;
            return first(h.getSrgbClr(), h.getSchemeClr(), h.getScrgbClr(), h.getHslClr(), h.getSysClr(), h.getPrstClr());
        }
        if (o instanceof CTStyleMatrixReference) {
            CTStyleMatrixReference h = (CTStyleMatrixReference) o;
            return first(h.getSrgbClr(), h.getSchemeClr(), h.getScrgbClr(), h.getHslClr(), h.getSysClr(), h.getPrstClr());
        }
        if (o instanceof CTFontReference) {
            CTFontReference h = (CTFontReference) o;
            return first(h.getSrgbClr(), h.getSchemeClr(), h.getScrgbClr(), h.getHslClr(), h.getSysClr(), h.getPrstClr());
        }
        // Any other object passes through unchanged; base and transforms then return null for
        // types they don't recognise.
        return o; // already a bare colour object
    }

    /**
     * Returns the first non-null argument, or null when all are null or none are given.
     */
    private static Object first(Object... os) {
        for (Object o : os) {
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    /**
     * Builds the colour before any modifiers, as 0..255 channels; a null result makes both public
     * resolvers return null.
     */
    private static ResolvedColor base(Object c, ThemeColors theme) {
        if (c instanceof CTSRgbColor) {
            return ResolvedColor.ofHex(((CTSRgbColor) c).getVal());
        }
        if (c instanceof CTSchemeColor) {
            CTSchemeColor s = (CTSchemeColor) c;
            // A scheme colour needs a theme: a null theme, a missing val or a theme miss all give
            // null, which is logged rather than thrown.
            ResolvedColor r = (theme == null || s.getVal() == null) ? null : theme.schemeColor(s.getVal().value());
            if (r == null) {
                log.debug("Couldn't resolve schemeClr " + (s.getVal() == null ? null : s.getVal().value()));
            }
            return r;
        }
        if (c instanceof CTScRgbColor) {
            CTScRgbColor s = (CTScRgbColor) c;
            // scRGB components are linear fractions in 1000ths of a percent, so 50000 becomes
            // linear 0.5, which is gamma-encoded before conversion to a byte channel.
            return ResolvedColor.rgb(
                    ColorMath.channel(ColorMath.toSrgb(s.getR() / 100000.0)),
                    ColorMath.channel(ColorMath.toSrgb(s.getG() / 100000.0)),
                    ColorMath.channel(ColorMath.toSrgb(s.getB() / 100000.0)));
        }
        if (c instanceof CTHslColor) {
            CTHslColor h = (CTHslColor) c;
            // Hue is in 60000ths of a degree, so dividing by 21,600,000 (360 × 60000) gives a turn
            // fraction; for example, 10,800,000 becomes 0.5. Saturation and luminance become 0..1
            // fractions.
            double[] rgb = ColorMath.hslToRgb(h.getHue() / 21_600_000.0, h.getSat() / 100000.0, h.getLum() / 100000.0);
            return ResolvedColor.rgb(ColorMath.channel(rgb[0]), ColorMath.channel(rgb[1]), ColorMath.channel(rgb[2]));
        }
        if (c instanceof CTSystemColor) {
            CTSystemColor s = (CTSystemColor) c;
            // The table lookup takes priority. On a miss, lastClr is used only when it has exactly
            // three bytes. The & 0xFF turns signed bytes back into 0..255, so byte -1 becomes 255.
            String hex = s.getVal() == null ? null : ColorTables.SYSTEM.get(s.getVal());
            if (hex != null) {
                return ResolvedColor.ofHex(hex);
            }
            byte[] last = s.getLastClr();
            return (last != null && last.length == 3)
                    ? ResolvedColor.rgb(last[0] & 0xFF, last[1] & 0xFF, last[2] & 0xFF)
                    : null;
        }
        if (c instanceof CTPresetColor) {
            CTPresetColor p = (CTPresetColor) c;
            // Preset colours are looked up by the enum's string value; a missing val gives null.
            return p.getVal() == null ? null : ResolvedColor.ofHex(ColorTables.PRESET.get(p.getVal().value()));
        }
        return null;
    }

    /**
     * Returns the modifier list for each colour type, or null for an unknown type, which transform
     * treats as having no modifiers.
     */
    private static List<JAXBElement<?>> transforms(Object c) {
        if (c instanceof CTSRgbColor) {
            return ((CTSRgbColor) c).getEGColorTransform();
        }
        if (c instanceof CTSchemeColor) {
            return ((CTSchemeColor) c).getEGColorTransform();
        }
        if (c instanceof CTScRgbColor) {
            return ((CTScRgbColor) c).getEGColorTransform();
        }
        if (c instanceof CTHslColor) {
            return ((CTHslColor) c).getEGColorTransform();
        }
        if (c instanceof CTSystemColor) {
            return ((CTSystemColor) c).getEGColorTransform();
        }
        if (c instanceof CTPresetColor) {
            return ((CTPresetColor) c).getEGColorTransform();
        }
        return null;
    }

    /** Read the {@code val} of any of the EGColorTransform member wrappers. */
    private static int value(Object t) {
        if (t instanceof CTPercentage) {
            return ((CTPercentage) t).getVal();
        }
        if (t instanceof CTPositivePercentage) {
            return ((CTPositivePercentage) t).getVal();
        }
        if (t instanceof CTPositiveFixedPercentage) {
            return ((CTPositiveFixedPercentage) t).getVal();
        }
        if (t instanceof CTFixedPercentage) {
            return ((CTFixedPercentage) t).getVal();
        }
        if (t instanceof CTAngle) {
            return ((CTAngle) t).getVal();
        }
        if (t instanceof CTPositiveFixedAngle) {
            return ((CTPositiveFixedAngle) t).getVal();
        }
        return 0;
    }

    // ------------------------------------------------------------------
    // Transform engine
    // ------------------------------------------------------------------

    /**
     * Apply an ordered {@code a:} colour-transform (modifier) list to [base].
     * Transform values are stored in 1000ths of a percent (100000 == 100%).
     * Modifiers are applied in document order; RGB modifiers operate on
     * linear-light channels, {@code alpha} is independent, and the
     * hue/saturation/luminance family works in HSL.
     */
    static ResolvedColor transform(ResolvedColor base, List<JAXBElement<?>> transforms) {
        // With no modifiers the base is returned as is, which keeps its alpha and skips the
        // re-rounding of channels.
        if (transforms == null || transforms.isEmpty()) {
            return base;
        }
        double[] t = transformUnrounded(base, transforms);
        double r = t[0];
        double g = t[1];
        double b = t[2];
        double alpha = t[3];
        // A chain whose last colour modifier is lum* rounds its channels half a step down.
        if (t[4] != 0.0) {
            return ResolvedColor.rgb(ColorMath.channelHalfDown(r), ColorMath.channelHalfDown(g), ColorMath.channelHalfDown(b))
                    .withAlpha((int) Math.round(ColorMath.clamp01(alpha) * 100_000.0));
        }
        return ResolvedColor.rgb(ColorMath.channel(r), ColorMath.channel(g), ColorMath.channel(b))
                .withAlpha((int) Math.round(ColorMath.clamp01(alpha) * 100_000.0));
    }

    /**
     * The unrounded counterpart of [transform]: runs the modifier engine and
     * returns {@code {r, g, b, alpha, lumLast}} with the channels and alpha as
     * raw floats and {@code lumLast} 1.0 when the last non-alpha modifier was
     * a {@code lum*} one (else 0.0).
     */
    private static double[] transformUnrounded(ResolvedColor base, List<JAXBElement<?>> transforms) {
        // The channels start as gamma-encoded 0..1 fractions, so 255 becomes 1.0; all later steps
        // work on these values.
        double r = base.getRed() / 255.0;
        double g = base.getGreen() / 255.0;
        double b = base.getBlue() / 255.0;
        if (transforms == null || transforms.isEmpty()) {
            // Returns the same five-element shape as the loop's result, with the lum-last flag
            // off.
            return new double[] {r, g, b, base.getAlpha() / 100_000.0, 0.0};
        }
        double alpha = base.getAlpha() / 100_000.0; // independent of the colour channels
        boolean lumLast = false;          // the most recent non-alpha modifier was lum*
        for (JAXBElement<?> el : transforms) {
            String name = el.getName().getLocalPart();
            // v is the modifier as a fraction, so 50000 becomes 0.5. The hue modifiers reread the
            // raw value below because their unit differs.
            double v = value(el.getValue()) / 100_000.0;
            // Alpha modifiers leave the lum-last state untouched; any other modifier sets it.
            if (!name.startsWith("alpha")) {
                // Every non-alpha name updates the flag, including unknown names. lumMod followed
                // by alphaMod leaves it true, while lumMod followed by tint clears it. Because it
                // is set before the switch, it already applies to the current HSL step.
                lumLast = name.startsWith("lum");
            }
            switch (name) {
                case "tint": {
                    // toward white in linear light
                    r = ColorMath.toSrgb(1.0 - (1.0 - ColorMath.toLinear(r)) * v);
                    g = ColorMath.toSrgb(1.0 - (1.0 - ColorMath.toLinear(g)) * v);
                    b = ColorMath.toSrgb(1.0 - (1.0 - ColorMath.toLinear(b)) * v);
                    break;
                }
                case "shade": {
                    // toward black in linear light
                    r = ColorMath.toSrgb(ColorMath.toLinear(r) * v);
                    g = ColorMath.toSrgb(ColorMath.toLinear(g) * v);
                    b = ColorMath.toSrgb(ColorMath.toLinear(b) * v);
                    break;
                }
                case "inv": {
                    // complement of the linear channel
                    r = ColorMath.toSrgb(1.0 - ColorMath.toLinear(r));
                    g = ColorMath.toSrgb(1.0 - ColorMath.toLinear(g));
                    b = ColorMath.toSrgb(1.0 - ColorMath.toLinear(b));
                    break;
                }
                case "gray": {
                    // Rec.709 luminance from the gamma-encoded channels
                    double y = 0.2126 * r + 0.7152 * g + 0.0722 * b;
                    double gv = ColorMath.clamp01(y);
                    r = gv; g = gv; b = gv;
                    break;
                }
                case "gamma": {
                    // standard sRGB encode (linear -> gamma) of every channel
                    r = ColorMath.toSrgb(r); g = ColorMath.toSrgb(g); b = ColorMath.toSrgb(b);
                    break;
                }
                case "invGamma": {
                    // standard sRGB decode (gamma -> linear) of every channel
                    r = ColorMath.toLinear(r); g = ColorMath.toLinear(g); b = ColorMath.toLinear(b);
                    break;
                }
                case "red": case "redOff": case "redMod": {
                    // Delegates to channel, which tells replace, offset and scale apart by the
                    // name suffix.
                    r = channel(name, r, v);
                    break;
                }
                case "green": case "greenOff": case "greenMod": {
                    g = channel(name, g, v);
                    break;
                }
                case "blue": case "blueOff": case "blueMod": {
                    b = channel(name, b, v);
                    break;
                }
                case "alpha": {
                    // Alpha modifiers are never clamped during the chain, so an alphaOff can push
                    // alpha past 1 until transform clamps the final value.
                    alpha = v;
                    break;
                }
                case "alphaOff": {
                    alpha = alpha + v;
                    break;
                }
                case "alphaMod": {
                    alpha = alpha * v;
                    break;
                }
                case "hue": case "hueOff": case "hueMod":
                case "sat": case "satOff": case "satMod":
                case "lum": case "lumOff": case "lumMod":
                case "comp": {
                    // round-trip RGB -> HSL -> modify -> RGB
                    double[] hsl = ColorMath.rgbToHsl(r, g, b);
                    double h = hsl[0], s = hsl[1], l = hsl[2];
                    // For example, hueOff 5,400,000 adds 0.25 of a turn (90 degrees).
                    int raw = value(el.getValue()); // 60000ths of a degree for hue
                    switch (name) {
                        // Adds half a turn, so 0.25 becomes 0.75, and a result of 1.25 is wrapped
                        // back below.
                        case "comp": h += 0.5; break;
                        case "hue": h = raw / 21_600_000.0; break;
                        case "hueOff": h = h + raw / 21_600_000.0; break;
                        case "hueMod": h = h * v; break;
                        case "sat": s = v; break;
                        case "satOff": s = s + v; break;
                        case "satMod": s = s * v; break;
                        case "lum": l = v; break;
                        case "lumOff": l = l + v; break;
                        // raw / 100000 equals v, so this scales luminance just as satMod scales
                        // saturation.
                        case "lumMod": l = l * raw / 100_000.0; break;
                        default: break;
                    }
                    // Java's % keeps the sign, so -0.25 stays -0.25 and the next step lifts it to
                    // 0.75; 1.25 wraps to 0.25.
                    h = h % 1.0;
                    if (h < 0) {
                        h += 1.0;
                    }
                    // Foley conversion for a lum-last chain, plain HSL conversion otherwise
                    double[] rgb = lumLast ? ColorMath.hslToRgbFoley(h, s, ColorMath.clamp01(l)) : ColorMath.hslToRgb(h, s, ColorMath.clamp01(l));
                    r = rgb[0]; g = rgb[1]; b = rgb[2];
                    break;
                }
                default:
                    // Unknown names change no channel, but they have already updated lumLast
                    // above.
                    log.debug("Ignoring an unknown colour transform " + name);
                    break;
            }
        }
        return new double[] {r, g, b, alpha, lumLast ? 1.0 : 0.0};
    }

    /** Linear-light add/scale/replace on one gamma-encoded channel, then encode back. */
    private static double channel(String name, double c, double v) {
        // The channel is decoded to linear, changed, then re-encoded. For example, redMod 50000 on
        // encoded 1.0 gives linear 0.5, which is then encoded. A bare red/green/blue name replaces
        // the linear value with v.
        double l = ColorMath.toLinear(c);
        if (name.endsWith("Off")) {
            l = l + v;
        } else if (name.endsWith("Mod")) {
            l = l * v;
        } else {
            l = v;
        }
        return ColorMath.toSrgb(l);
    }

    // ------------------------------------------------------------------
    // Fill resolution
    // ------------------------------------------------------------------

    /**
     * Classify an {@code eg:EGFillProperties} member ({@code a:solidFill}, a
     * {@code a:blipFill}, a {@code CTGradientFillProperties}, …) into a
     * [StyleFill], carrying the resolved colour of a solid fill and the fill
     * object itself.
     */
    public static StyleFill fill(Object fillProperties, ThemeColors theme) {
        // A null or unwrapped-to-null input is UNKNOWN rather than NONE; only an explicit noFill
        // gives NONE.
        Object f = XmlUtils.unwrap(fillProperties);
        if (f == null) {
            return StyleFill.UNKNOWN;
        }
        if (f instanceof CTNoFillProperties) {
            return StyleFill.NONE;
        }
        if (f instanceof CTSolidColorFillProperties) {
            // Only solid fills carry a resolved colour, and it may be null if the colour can't be
            // resolved. Other kinds carry null plus the fill object for the caller to inspect.
            return new StyleFill(StyleFill.Kind.SOLID, resolve(f, theme), f);
        }
        if (f instanceof CTGradientFillProperties) {
            return new StyleFill(StyleFill.Kind.GRADIENT, null, f);
        }
        if (f instanceof CTPatternFillProperties) {
            return new StyleFill(StyleFill.Kind.PATTERN, null, f);
        }
        if (f instanceof CTBlipFillProperties) {
            return new StyleFill(StyleFill.Kind.PICTURE, null, f);
        }
        if (f instanceof CTGroupFillProperties) {
            return new StyleFill(StyleFill.Kind.GROUP, null, f);
        }
        return StyleFill.UNKNOWN;
    }

    /**
     * Classify a {@code CTLineProperties} ({@code a:ln}) into a [StyleFill]:
     * its line fill (none/solid/gradient/pattern), or
     * {@link StyleFill#UNKNOWN} if the {@code a:ln} carries no fill child.
     */
    public static StyleFill lineFill(CTLineProperties ln, ThemeColors theme) {
        if (ln == null) {
            return StyleFill.UNKNOWN;
        }
        // Children are checked in order: noFill, solidFill, gradFill, pattFill; the first present
        // one wins.
        if (ln.getNoFill() != null) {
            return StyleFill.NONE;
        }
        if (ln.getSolidFill() != null) {
            return fill(ln.getSolidFill(), theme);
        }
        if (ln.getGradFill() != null) {
            return fill(ln.getGradFill(), theme);
        }
        if (ln.getPattFill() != null) {
            return fill(ln.getPattFill(), theme);
        }
        return StyleFill.UNKNOWN;
    }

    /**
     * Resolve a {@code p:style} fill reference ({@code fillRef}, or the
     * background-fill list when {@code idx > 1000}), with the {@code phClr}
     * placeholder bound to the reference's own colour. {@code 0} is
     * {@code noFill}; an out-of-range / missing index is
     * {@link StyleFill#UNKNOWN}.
     */
    public static StyleFill fillReference(CTStyleMatrixReference ref, ThemeColors theme) {
        if (ref == null) {
            return StyleFill.UNKNOWN;
        }
        // Index 0 returns NONE before the theme is consulted, so it works even without a theme.
        long idx = ref.getIdx();
        if (idx == 0) {
            return StyleFill.NONE;
        }
        CTStyleMatrix fmt = theme == null ? null : theme.getFormatScheme();
        if (fmt == null) {
            return StyleFill.UNKNOWN;
        }
        // Indexes of 1001 and above select the background list, and anything from 1 to 1000
        // selects the fill list; a missing list gives UNKNOWN below.
        List<Object> list = idx >= 1001
                ? (fmt.getBgFillStyleLst() == null ? null : fmt.getBgFillStyleLst().getEGFillProperties())
                : (fmt.getFillStyleLst() == null ? null : fmt.getFillStyleLst().getEGFillProperties());
        // 1001-based into the background list, 1-based into the fill list
        int i = (int) (idx >= 1001 ? idx - 1001 : idx - 1);
        if (list != null && i >= 0 && i < list.size()) {
            // resolve(ref) applies the reference's own colour child with its modifiers. The entry
            // is then classified against a theme carrying that colour, so it may be null.
            return fill(list.get(i), theme.withPlaceholder(resolve(ref, theme)));
        }
        return StyleFill.UNKNOWN;
    }

    /**
     * Resolve a {@code p:style} line reference ({@code lnRef}, 1-based into
     * {@code lnStyleLst}). Each entry is already a complete {@code a:ln}, so it
     * is classified as a line fill.
     */
    public static StyleFill lineReference(CTStyleMatrixReference ref, ThemeColors theme) {
        if (ref == null) {
            return StyleFill.UNKNOWN;
        }
        long idx = ref.getIdx();
        if (idx == 0) {
            return StyleFill.NONE;
        }
        CTStyleMatrix fmt = theme == null ? null : theme.getFormatScheme();
        if (fmt == null || fmt.getLnStyleLst() == null) {
            return StyleFill.UNKNOWN;
        }
        List<CTLineProperties> list = fmt.getLnStyleLst().getLn();
        // lnStyleLst is 1-based, so idx 2 selects entry 1; out-of-range indexes give UNKNOWN.
        int i = (int) idx - 1;
        if (i < 0 || i >= list.size()) {
            return StyleFill.UNKNOWN;
        }
        // As with fills, the line entry is classified with the reference's own resolved colour
        // bound as the placeholder.
        return lineFill(list.get(i), theme.withPlaceholder(resolve(ref, theme)));
    }

    /**
     * Resolve a {@code p:style/fontRef} reference to its fully transformed
     * colour, or {@code null} if it yields no colour.
     */
    public static ResolvedColor fontReference(CTFontReference ref, ThemeColors theme) {
        // A null reference gives null. Otherwise kind extracts the reference's colour child, and
        // all its modifiers are applied.
        return ref == null ? null : resolve(ref, theme);
    }
}
