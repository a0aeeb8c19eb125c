/*
 * Turns the colour effects of a DrawingML blip, or of VML image data, into a list of per-pixel
 * operations, then runs them over a copy of a decoded picture. The factory methods of and ofVml
 * read the effects once. They resolve colours, drop effects that change nothing, and pair each
 * effect they cannot reproduce with a report key. The result is immutable, and its signature of op
 * keys identifies equal recolourings. apply draws the source into an ARGB buffer and runs
 * consecutive per-pixel ops in one pass per pixel. It breaks the run at each blur, which works on
 * the whole image, and returns RGB when every pixel ends opaque.
 */
package org.docx4j.model.images;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.docx4j.dml.CTAlphaBiLevelEffect;
import org.docx4j.dml.CTAlphaCeilingEffect;
import org.docx4j.dml.CTAlphaFloorEffect;
import org.docx4j.dml.CTAlphaInverseEffect;
import org.docx4j.dml.CTAlphaModulateEffect;
import org.docx4j.dml.CTAlphaModulateFixedEffect;
import org.docx4j.dml.CTAlphaReplaceEffect;
import org.docx4j.dml.CTBiLevelEffect;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTBlurEffect;
import org.docx4j.dml.CTColorChangeEffect;
import org.docx4j.dml.CTColorReplaceEffect;
import org.docx4j.dml.CTDuotoneEffect;
import org.docx4j.dml.CTEffectContainer;
import org.docx4j.dml.CTFillOverlayEffect;
import org.docx4j.dml.CTGrayscaleEffect;
import org.docx4j.dml.CTHSLEffect;
import org.docx4j.dml.CTLuminanceEffect;
import org.docx4j.dml.CTTintEffect;
import org.docx4j.dml.STBlendMode;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.model.shapes.VmlColours;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.STTrueFalse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The picture recolourings of a DrawingML {@code a:blip} ({@code a:duotone},
 * {@code a:grayscl}, {@code a:biLevel}, {@code a:lum}, {@code a:clrChange} and
 * the rest) or of a {@code <v:imagedata>} ({@code gain}, {@code blacklevel},
 * {@code gamma}, {@code grayscale}, {@code bilevel}, {@code chromakey}),
 * applied to the decoded pixels of the picture.
 *
 * <p>Effects that cannot be reproduced are collected as departures and
 * reported when the recolouring is applied.
 */
public final class PictureRecolour {

    private static final Logger log = LoggerFactory.getLogger(PictureRecolour.class);

    /**
     * Report keys, passed with a description to PictureEffects.report; each departure pairs one of
     * these with the element it concerns.
     */
    static final String HSL = "render.picture.hsl";
    static final String BLUR = "render.picture.blur";
    static final String FILL_OVERLAY = "render.picture.fill_overlay";
    static final String COLOUR = "render.picture.colour";
    static final String UNREAD = "render.picture.unread";
    static final String RECOLOUR_VECTOR = "render.picture.recolour_vector";

    /**
     * Luma weights for red, green and blue, shared by grayscale, biLevel, duotone and the VML
     * bilevel; they sum to 1, so the luma of in-range channels stays in 0..1, e.g. pure green
     * gives 0.7152.
     */
    static final double KR = 0.2126, KG = 0.7152, KB = 0.0722;


    /** No recolouring. */
    public static final PictureRecolour NONE = new PictureRecolour(Collections.emptyList(), Collections.emptyList());


    /** The effects, in the order they are applied. */
    private final List<Op> ops;

    /** Pairs of report key and description, for effects that are not reproduced. */
    private final List<String[]> departures;

    /** The op keys, joined with ';': empty exactly when recolouring nothing. */
    private final String signature;


    /**
     * The lists are kept as given, not copied; the factories build them fresh and nothing here
     * changes them afterwards. The signature joins the keys with ';', so grayscale followed by lum
     * 20000,0 gives "grayscl;lum20000,0".
     */
    private PictureRecolour(List<Op> ops, List<String[]> departures) {
        this.ops = ops;
        this.departures = departures;
        StringBuilder b = new StringBuilder();
        for (Op op : ops) {
            if (b.length() > 0) b.append(';');
            b.append(op.key);
        }
        this.signature = b.toString();
    }


    /**
     * Looks only at the ops, so a recolouring holding departures but no ops counts as none here,
     * and apply returns its source unchanged.
     */
    public boolean isNone() {
        return ops.isEmpty();
    }

    /**
     * Two recolourings with the same ops in the same order have the same signature, since each key
     * carries the op's parameters and resolved colours.
     */
    public String signature() {
        return signature;
    }

    /**
     * Whether any of the effects may leave an opaque pixel less than opaque;
     * when none may, a result whose pixels are all opaque can be kept as RGB.
     */
    public boolean mayAddAlpha() {
        // addsAlpha is fixed per op when it is built, e.g. an alphaModFix below 100000 or any
        // blur, so no pixels need to be looked at.
        for (Op op : ops) {
            if (op.addsAlpha) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "PictureRecolour[" + signature + "]";
    }


    /**
     * The recolouring a blip carries, with colours resolved against the
     * package's theme where one can be read.
     */
    public static PictureRecolour of(CTBlip blip, WordprocessingMLPackage pkg) {
        // The empty check is repeated here so that a blip without effects never causes the theme
        // to be read. A failure of any kind while reading the theme is logged at debug, and
        // colours are then resolved with a null theme.
        if (blip == null || blip.getAlphaBiLevelOrAlphaCeilingOrAlphaFloor().isEmpty()) {
            return NONE;
        }
        ThemeColors theme = null;
        try {
            // A package without a main document part is not asked for its theme.
            if (pkg != null && pkg.getMainDocumentPart() != null) {
                theme = ThemeColors.of(pkg);
            }
        } catch (Exception e) {
            log.debug("No theme colours: " + e);
        }
        return of(blip, theme);
    }

    /**
     * The recolouring a blip carries, with colours resolved against the given
     * theme (which may be null).
     */
    public static PictureRecolour of(CTBlip blip, ThemeColors theme) {
        if (blip == null || blip.getAlphaBiLevelOrAlphaCeilingOrAlphaFloor().isEmpty()) {
            return NONE;
        }
        List<String[]> departures = new ArrayList<>();
        // read appends to departures as it goes, so departures follow document order, including
        // the entries from nested alphaMod containers.
        List<Op> ops = read(blip.getAlphaBiLevelOrAlphaCeilingOrAlphaFloor(), theme, departures);

        // A biLevel that follows a duotone is moved ahead of the first such
        // duotone, so it is applied before the duotone recolours.
        for (int i = 0; i < ops.size(); i++) {
            // For a biLevel at i, the first duotone before it is found, and the biLevel is removed
            // from i and inserted at that duotone's place, pushing the duotone and everything
            // after it one place on; [duotone, lum, biLevel] becomes [biLevel, duotone, lum]. A
            // biLevel with no duotone before it stays where it is.
            if (!(ops.get(i) instanceof BiLevel)) continue;
            for (int j = 0; j < i; j++) {
                if (ops.get(j) instanceof Duotone) {
                    ops.add(j, ops.remove(i));
                    break;
                }
            }
        }

        // Every effect was dropped as a no-op without a report, so the shared NONE is returned
        // rather than an empty instance.
        if (ops.isEmpty() && departures.isEmpty()) return NONE;

        return new PictureRecolour(ops, departures);
    }


    /**
     * {@code <v:imagedata>}: a {@code chromakey} rendered as an alpha of 0, the
     * {@code gain}, {@code blacklevel} and {@code gamma} controls, then
     * {@code grayscale}, then {@code bilevel}, in that fixed order.
     */
    public static PictureRecolour ofVml(CTImageData imageData) {
        // Each control is read separately, and the order ops are added in here is the order apply
        // runs them in.
        if (imageData == null) return NONE;

        List<Op> ops = new ArrayList<>();
        List<String[]> departures = new ArrayList<>();

        String key = imageData.getChromakey();
        // A blank chromakey, or one reading "none" in any case, means no key. The key becomes a
        // colour change under useA from the key colour to the same colour at alpha 0, so matching
        // pixels whose alpha level equals the key colour's turn transparent; the tolerance is set
        // from the source format in apply.
        if (key != null && !key.trim().isEmpty() && !key.trim().equalsIgnoreCase("none")) {
            String hex = vmlColour(key);
            if (hex != null) {
                ResolvedColor c = ResolvedColor.ofHex(hex);
                ops.add(new ClrChange(c, c.withAlpha(0), true));
            } else {
                // A colour that cannot be resolved: drop only the key, and report it.
                departures.add(new String[]{COLOUR,
                        "v:imagedata chromakey '" + key.trim() + "'"});
            }
        }

        // The defaults are the identity values (gain 1, blacklevel 0, gamma 1), and an unreadable
        // value falls back to the same default, so it adds no op.
        double gain = vmlNumber(imageData.getGain(), 1);
        double black = vmlNumber(imageData.getBlacklevel(), 0);
        double gamma = vmlNumber(imageData.getGamma(), 1);
        // A gamma of 0 or below is never a reason on its own to add the op, and VmlLevels turns
        // such a gamma into 1 anyway.
        if (gain != 1 || black != 0 || (gamma != 1 && gamma > 0)) {
            ops.add(new VmlLevels(gain, black, gamma));
        }

        if (isTrue(imageData.getGrayscale())) ops.add(new Grayscale());
        if (isTrue(imageData.getBilevel())) ops.add(new VmlBiLevel());

        if (ops.isEmpty() && departures.isEmpty()) return NONE;

        return new PictureRecolour(ops, departures);
    }

    /**
     * A null result is taken by ofVml as a colour that cannot be resolved.
     */
    static String vmlColour(String s) {
        return VmlColours.rgb(s);
    }

    private static boolean isTrue(STTrueFalse v) {
        // Both spellings of true count; every other value, null included, is false.
        return v == STTrueFalse.T || v == STTrueFalse.TRUE;
    }

    /**
     * {@code 47662f} is 47662/65536, {@code 0.8} 0.8, {@code 80%} 0.8. An
     * unreadable value is logged and {@code dflt} taken instead.
     */
    static double vmlNumber(String s, double dflt) {
        // The suffix is tested on the trimmed text, so " 80% " reads as 0.8, and the suffix is
        // stripped before parsing. Only NumberFormatException is caught.
        if (s == null || s.trim().isEmpty()) return dflt;
        String v = s.trim();
        try {
            if (v.endsWith("f")) {
                return Double.parseDouble(v.substring(0, v.length() - 1)) / 65536;
            }
            if (v.endsWith("%")) {
                return Double.parseDouble(v.substring(0, v.length() - 1)) / 100;
            }
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            // The warning names the raw value and the default used in its place.
            log.warn("Unreadable v:imagedata value '" + s + "'; " + dflt + " taken");
            return dflt;
        }
    }


    /**
     * Effects that map to null (no-ops, unresolvable colours, unknown types) are skipped, so the
     * remaining ops keep the document order of their effects.
     */
    private static List<Op> read(List<Object> effects, ThemeColors theme, List<String[]> departures) {
        List<Op> ops = new ArrayList<>();
        for (Object o : effects) {
            Op op = op(o, theme, departures);
            if (op != null) ops.add(op);
        }
        return ops;
    }

    /**
     * Returns null to drop an effect, either because it changes nothing (lum 0,0; alphaModFix
     * 100000; tint amt 0; hsl all zero; blur rad 0 or less; noFill) or because a colour cannot be
     * resolved, which is also recorded as a departure.
     */
    private static Op op(Object o, ThemeColors theme, List<String[]> departures) {
        if (o instanceof CTGrayscaleEffect) {
            return new Grayscale();
        } else if (o instanceof CTLuminanceEffect) {
            CTLuminanceEffect e = (CTLuminanceEffect) o;
            if (e.getBright() == 0 && e.getContrast() == 0) return null;
            return new Lum(e.getBright(), e.getContrast());
        } else if (o instanceof CTBiLevelEffect) {
            // The threshold stays in thousandths of a percent here; BiLevel turns it into an 8-bit
            // level.
            return new BiLevel(((CTBiLevelEffect) o).getThresh());
        } else if (o instanceof CTDuotoneEffect) {
            List<Object> cs = ((CTDuotoneEffect) o).getEGColorChoice();
            // Both duotone colours must resolve; with fewer than two colour choices, the missing
            // one counts as unresolved.
            ResolvedColor c1 = cs.size() > 0 ? DrawingMLColors.resolve(cs.get(0), theme) : null;
            ResolvedColor c2 = cs.size() > 1 ? DrawingMLColors.resolve(cs.get(1), theme) : null;
            if (c1 == null || c2 == null) {
                // A colour that cannot be resolved: decline the effect and report it.
                departures.add(new String[]{COLOUR, "a:duotone"});
                return null;
            }
            return new Duotone(c1, c2);
        } else if (o instanceof CTAlphaModulateFixedEffect) {
            int amt = ((CTAlphaModulateFixedEffect) o).getAmt();
            // 100000 is a factor of 1, which would leave every alpha unchanged.
            return amt == 100000 ? null : new AlphaModFix(amt);
        } else if (o instanceof CTAlphaBiLevelEffect) {
            return new AlphaBiLevel(((CTAlphaBiLevelEffect) o).getThresh());
        } else if (o instanceof CTAlphaCeilingEffect) {
            return new AlphaCeiling();
        } else if (o instanceof CTAlphaFloorEffect) {
            return new AlphaFloor();
        } else if (o instanceof CTAlphaInverseEffect) {
            CTAlphaInverseEffect e = (CTAlphaInverseEffect) o;
            // The first non-null colour child is used. With none at all the colour is black, while
            // a given colour that cannot be resolved drops the effect.
            Object c = first(e.getSrgbClr(), e.getSchemeClr(), e.getScrgbClr(),
                    e.getHslClr(), e.getSysClr(), e.getPrstClr());
            ResolvedColor rc = c == null ? ResolvedColor.BLACK : DrawingMLColors.resolve(c, theme);
            if (rc == null) {
                departures.add(new String[]{COLOUR, "a:alphaInv"});
                return null;
            }
            return new AlphaInv(rc);
        } else if (o instanceof CTAlphaModulateEffect) {
            CTEffectContainer cont = ((CTAlphaModulateEffect) o).getCont();
            // A missing container means no inner ops, and the alphaMod then multiplies each alpha
            // by an untouched copy of itself, so 0.5 becomes 0.25.
            List<Op> inner = cont == null
                    ? Collections.emptyList() : read(cont.getEGEffect(), theme, departures);
            // A blur inside the container is not applied; it is reported instead.
            List<Op> pixel = new ArrayList<>();
            for (Op op : inner) {
                if (op instanceof Blur) {
                    departures.add(new String[]{BLUR, "a:alphaMod's a:blur"});
                } else {
                    pixel.add(op);
                }
            }
            return new AlphaMod(pixel);
        } else if (o instanceof CTAlphaReplaceEffect) {
            return new AlphaRepl(((CTAlphaReplaceEffect) o).getA());
        } else if (o instanceof CTColorChangeEffect) {
            CTColorChangeEffect e = (CTColorChangeEffect) o;
            // Either colour missing or unresolvable drops the whole effect with one COLOUR
            // departure.
            ResolvedColor from = e.getClrFrom() == null
                    ? null : DrawingMLColors.resolve(e.getClrFrom(), theme);
            ResolvedColor to = e.getClrTo() == null
                    ? null : DrawingMLColors.resolve(e.getClrTo(), theme);
            if (from == null || to == null) {
                departures.add(new String[]{COLOUR, "a:clrChange"});
                return null;
            }
            return new ClrChange(from, to, e.isUseA());
        } else if (o instanceof CTColorReplaceEffect) {
            CTColorReplaceEffect e = (CTColorReplaceEffect) o;
            Object c = first(e.getSrgbClr(), e.getSchemeClr(), e.getScrgbClr(),
                    e.getHslClr(), e.getSysClr(), e.getPrstClr());
            // With no colour child at all, clrRepl is dropped with a departure, unlike alphaInv,
            // which falls back to black.
            ResolvedColor rc = c == null ? null : DrawingMLColors.resolve(c, theme);
            if (rc == null) {
                departures.add(new String[]{COLOUR, "a:clrRepl"});
                return null;
            }
            return new ClrRepl(rc);
        } else if (o instanceof CTFillOverlayEffect) {
            CTFillOverlayEffect e = (CTFillOverlayEffect) o;
            // a:noFill washes nothing over the picture under any blend.
            if (e.getNoFill() != null) return null;
            if (e.getSolidFill() == null) {
                // Only solid fills are read.
                departures.add(new String[]{FILL_OVERLAY, "a:fillOverlay"});
                return null;
            }
            ResolvedColor rc = DrawingMLColors.resolve(e.getSolidFill(), theme);
            if (rc == null) {
                departures.add(new String[]{COLOUR, "a:fillOverlay"});
                return null;
            }
            // A null blend is read as over by FillOverlay.
            return new FillOverlay(rc, e.getBlend());
        } else if (o instanceof CTTintEffect) {
            CTTintEffect e = (CTTintEffect) o;
            // An amount of 0 moves the hue by nothing, whatever the hue.
            return e.getAmt() == 0 ? null : new Tint(e.getHue(), e.getAmt());
        } else if (o instanceof CTHSLEffect) {
            CTHSLEffect e = (CTHSLEffect) o;
            // The HSL departure is recorded before the zero check, so it is reported for an hsl
            // that is dropped and also for one that is kept and applied.
            departures.add(new String[]{HSL, "a:hsl"});
            if (e.getHue() == 0 && e.getSat() == 0 && e.getLum() == 0) return null;
            return new Hsl(e.getHue(), e.getSat(), e.getLum());
        } else if (o instanceof CTBlurEffect) {
            CTBlurEffect e = (CTBlurEffect) o;
            // A blur is reported in the same way whether or not it is applied; a radius of 0 or
            // less is dropped.
            departures.add(new String[]{BLUR, "a:blur"});
            return e.getRad() <= 0 ? null : new Blur(e.getRad());
        } else if (o != null) {
            // Anything else in the effect list is logged by its class name and skipped.
            log.debug("Not a picture colour adjustment: " + o.getClass().getSimpleName());
        }
        return null;
    }

    /**
     * The arguments are tried in the order given, so an sRGB colour wins over a scheme colour when
     * both are set; the result is null when all are null.
     */
    private static Object first(Object... os) {
        for (Object o : os) {
            if (o != null) return o;
        }
        return null;
    }


    /**
     * The recoloured picture, with the source format unknown.
     */
    public BufferedImage apply(BufferedImage src, double pixelsPerPoint) {
        // A null format gives clrChange a tolerance of 1 under useA and 0 without.
        return apply(src, pixelsPerPoint, null);
    }

    /**
     * The recoloured picture. The source format is asked only because
     * {@code a:clrChange}'s tolerance depends on it: 16 for JPEG, 0 for GIF,
     * otherwise 1 under {@code useA} and 0 without.
     */
    public BufferedImage apply(BufferedImage src, double pixelsPerPoint, String sourceFormat) {
        // A null source or an op-free recolouring returns the very same object. Otherwise the
        // departures are reported on every call, and a new image is returned while the source is
        // only read.
        if (src == null || isNone()) return src;
        report();
        int w = src.getWidth();
        int h = src.getHeight();
        // A fresh TYPE_INT_ARGB image holds one int per pixel, with alpha in the top byte and
        // colour not premultiplied, which is the layout that pixels and Blur read straight from
        // its data buffer.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            // Src copies the source's pixels and alpha as they are, instead of blending them over
            // the new image's transparent background.
            g.setComposite(AlphaComposite.Src);
            g.drawImage(src, 0, 0, null);
        } finally {
            g.dispose();
        }

        int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

        // Fully transparent pixels are cleared, so their colour channels do not
        // take part in what follows.
        for (int i = 0; i < px.length; i++) {
            // Clearing also gives every transparent pixel the same value, which the repeated-pixel
            // shortcut in pixels turns into a single evaluation.
            if ((px[i] >>> 24) == 0) px[i] = 0;
        }

        // The blur needs pixels per point; 4/3 when none is given.
        double ppp = pixelsPerPoint > 0 ? pixelsPerPoint : 120 / 90.0;

        // Per-pixel ops are gathered into runs; a blur first flushes the run before it, so ops
        // keep their order around it. For example, [grayscale, blur, alphaModFix] grays every
        // pixel, blurs, then scales alpha.
        List<Op> run = new ArrayList<>();
        for (Op op : ops) {
            // Each clrChange is swapped for a copy at this format's tolerance. The stored op keeps
            // its tolerance of -1, so the same recolouring can be applied to pictures of different
            // formats.
            if (op instanceof ClrChange) op = ((ClrChange) op).forFormat(sourceFormat);
            if (op instanceof Blur) {
                pixels(px, run);
                run.clear();
                ((Blur) op).apply(px, w, h, ppp);
            } else {
                run.add(op);
            }
        }
        pixels(px, run);

        // A result whose every pixel is opaque is returned as RGB.
        boolean opaque = true;
        // The scan stops at the first pixel whose alpha is below 255.
        for (int i = 0; i < px.length && opaque; i++) {
            if ((px[i] >>> 24) != 255) opaque = false;
        }
        if (!opaque) return img;

        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] out = ((DataBufferInt) rgb.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < px.length; i++) {
            // Only the alpha byte is dropped; every alpha here was 255.
            out[i] = px[i] & 0xFFFFFF;
        }
        return rgb;
    }


    /**
     * Reports the effects this recolouring does not reproduce.
     */
    void report() {
        // Each departure is reported once per call, in the order recorded, duplicates included.
        for (String[] d : departures) {
            PictureEffects.report(d[0], d[1]);
        }
    }


    /** Runs the per-pixel ops over every pixel, in place. */
    private static void pixels(int[] px, List<Op> run) {
        if (run.isEmpty()) return;

        // The ops work on p in place, each seeing the previous one's output, with the channels in
        // r, g, b, a order.
        Op[] ops = run.toArray(new Op[0]);
        double[] p = new double[4];

        // A pixel equal to the one before it takes that pixel's result.
        int last = 0;
        int lastOut = 0;
        boolean any = false;

        for (int i = 0; i < px.length; i++) {
            int v = px[i];
            // The shortcut holds because every op's pixel method depends only on the four channels
            // and its own fields, so equal inputs give equal outputs. any keeps the first pixel
            // from matching the initial last of 0.
            if (any && v == last) {
                px[i] = lastOut;
                continue;
            }
            // Channels are scaled from 8-bit levels to 0..1; the unsigned shift keeps alpha
            // positive.
            p[0] = ((v >> 16) & 0xFF) / 255.0;
            p[1] = ((v >> 8) & 0xFF) / 255.0;
            p[2] = (v & 0xFF) / 255.0;
            p[3] = (v >>> 24) / 255.0;

            for (Op op : ops) op.pixel(p);

            // level clamps and rounds each channel back to 8 bits, whatever range an op left it
            // in.
            int out = (level(p[3]) << 24) |
                    (level(p[0]) << 16) | (level(p[1]) << 8) | level(p[2]);
            last = v;
            lastOut = out;
            any = true;
            px[i] = out;
        }
    }

    private static int level(double v) {
        // The negated test sends NaN to 0 as well as negatives; 0.5 maps to round(127.5), which is
        // 128.
        if (!(v > 0)) return 0;
        if (v >= 1) return 255;
        return (int) Math.round(v * 255);
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    static double luma(double[] p) {
        // Reads only the first three entries, so alpha never affects brightness.
        return KR * p[0] + KG * p[1] + KB * p[2];
    }

    private static String hex(ResolvedColor c) {
        // The colour's alpha, zero-padded to five digits in thousandths of a percent, is appended
        // to its hex, so the keys of colours that differ only in alpha differ too.
        return c.toHex() + String.format(Locale.ROOT, "%05d", c.getAlpha());
    }

    /**
     * An effect: reads and rewrites one {@code rgba} pixel, channels in 0..1.
     *
     * <p>{@code addsAlpha} is whether the effect may leave an opaque pixel less
     * than opaque.
     */
    abstract static class Op {
        /**
         * key feeds the signature and carries the op's parameters; addsAlpha is read by
         * mayAddAlpha.
         */
        final String key;
        final boolean addsAlpha;

        Op(String key, boolean addsAlpha) {
            this.key = key;
            this.addsAlpha = addsAlpha;
        }

        /**
         * Called with r, g, b, a in p. An op may leave values outside 0..1, and level clamps them
         * when the run ends.
         */
        abstract void pixel(double[] p);
    }


    static final class Grayscale extends Op {
        Grayscale() {
            // Only the colour channels become the luma, and alpha is untouched, so addsAlpha is
            // false.
            super("grayscl", false);
        }

        @Override
        void pixel(double[] p) {
            double y = luma(p);
            p[0] = p[1] = p[2] = y;
        }
    }

    /**
     * Brightness and contrast in thousandths of a percent: contrast scales
     * about the mid-point, brightness shifts the result.
     */
    static final class Lum extends Op {
        final double slope;
        final double shift;

        /**
         * Contrast 50000 gives a slope of 2, so 0.6 becomes 0.7 and 0.4 becomes 0.3. Brightness
         * 20000 with contrast 0 gives a shift of 0.7, so mid grey becomes 0.7. A contrast of
         * 100000 or more gives a near-infinite slope, which turns every channel into 0 or 1.
         */
        Lum(int bright, int contrast) {
            super("lum" + bright + "," + contrast, false);
            double c = contrast / 100000.0;
            double b = bright / 100000.0;
            this.slope = c <= 0 ? 1 + c : (c < 1 ? 1 / (1 - c) : 1e9);
            this.shift = 0.5 + b * (1 + slope) / 2;
        }

        @Override
        void pixel(double[] p) {
            for (int i = 0; i < 3; i++) {
                p[i] = clamp(slope * (p[i] - 0.5) + shift);
            }
        }
    }

    /**
     * Black and white by a threshold on the brightness, the brightness being
     * truncated to a whole level first.
     */
    static final class BiLevel extends Op {
        final long thresh;

        BiLevel(int thresh) {
            super("biLevel" + thresh, false);
            // A threshold of 50000 gives round(127.5), which is 128. A luma of exactly 0.5 floors
            // to 127, so it goes black.
            this.thresh = Math.round(thresh / 100000.0 * 255);
        }

        @Override
        void pixel(double[] p) {
            // The epsilon keeps rounding error from dropping a level below the threshold.
            double y = Math.floor(luma(p) * 255 + 1e-6);
            double d = y >= thresh ? 1 : 0;
            p[0] = p[1] = p[2] = d;
        }
    }

    /**
     * {@code <v:imagedata>}'s {@code gain}, {@code blacklevel} and {@code gamma}:
     * gain about the mid-grey, blacklevel pushed through the same factor, and
     * gamma as an exponent of {@code 1 / gamma}.
     */
    static final class VmlLevels extends Op {
        final double gain;
        final double black;
        final double gamma;

        VmlLevels(double gain, double black, double gamma) {
            // The key is built from the doubles as given, before a non-positive gamma is replaced
            // with 1.
            super("vml" + gain + "," + black + "," + gamma, false);
            this.gain = gain;
            this.black = black;
            this.gamma = gamma > 0 ? gamma : 1;
        }

        @Override
        void pixel(double[] p) {
            for (int i = 0; i < 3; i++) {
                double x = gamma == 1 ? p[i] : Math.pow(p[i], 1 / gamma);
                // Gamma is applied first, then gain and blacklevel. A gain of 2 maps 0.6 to 0.7,
                // and a blacklevel of 0.1 with a gain of 1 adds 0.2.
                p[i] = clamp(gain * (x - 0.5) + 0.5 + black * (1 + gain));
            }
        }
    }

    /** {@code <v:imagedata bilevel>}: a threshold of 0.5 on the brightness. */
    static final class VmlBiLevel extends Op {
        VmlBiLevel() {
            super("vmlBilevel", false);
        }

        @Override
        void pixel(double[] p) {
            // Unlike BiLevel, the unrounded luma is compared, so a luma of exactly 0.5 is white
            // here.
            double d = luma(p) >= 0.5 ? 1 : 0;
            p[0] = p[1] = p[2] = d;
        }
    }

    /**
     * c1 at black, c2 at white, and between them by the brightness.
     */
    static final class Duotone extends Op {
        final double[] c1;
        final double[] c2;

        Duotone(ResolvedColor c1, ResolvedColor c2) {
            super("duotone" + hex(c1) + "," + hex(c2), false);
            this.c1 = rgb(c1);
            this.c2 = rgb(c2);
        }

        @Override
        void pixel(double[] p) {
            // A luma of 0.25 gives c1 plus a quarter of the way to c2. The colours' own alpha is
            // not used, since rgb drops it.
            double y = luma(p);
            for (int i = 0; i < 3; i++) {
                p[i] = clamp(c1[i] + (c2[i] - c1[i]) * y);
            }
        }
    }

    /** {@code a:alphaModFix}: the alpha multiplied by a fixed amount. */
    static final class AlphaModFix extends Op {
        final double amt;

        AlphaModFix(int amt) {
            // Only amounts below 100000 can lower alpha. Larger amounts raise it and clamp at 1,
            // so 150000 on 0.8 gives 1.
            super("alphaModFix" + amt, amt < 100000);
            this.amt = amt / 100000.0;
        }

        @Override
        void pixel(double[] p) {
            p[3] = clamp(p[3] * amt);
        }
    }

    /** {@code a:alphaBiLevel}: alpha at or above the threshold becomes opaque, the rest transparent. */
    static final class AlphaBiLevel extends Op {
        final double thresh;

        AlphaBiLevel(int thresh) {
            super("alphaBiLevel" + thresh, true);
            this.thresh = thresh / 100000.0;
        }

        @Override
        void pixel(double[] p) {
            // The epsilon lets an alpha that was rounded to an 8-bit level count as meeting an
            // equal threshold; with a threshold of 50000, alpha 0.5 becomes opaque.
            p[3] = p[3] >= thresh - 1e-9 ? 1 : 0;
        }
    }

    /** Everything partly there becomes all there. */
    static final class AlphaCeiling extends Op {
        AlphaCeiling() {
            super("alphaCeiling", false);
        }

        @Override
        void pixel(double[] p) {
            // Alpha is only ever raised, hence addsAlpha false; alpha 0 stays 0.
            if (p[3] > 0) p[3] = 1;
        }
    }

    /** Whatever was not opaque is erased. */
    static final class AlphaFloor extends Op {
        AlphaFloor() {
            super("alphaFloor", true);
        }

        @Override
        void pixel(double[] p) {
            // Opaque pixels keep alpha 1 and every other pixel becomes 0.
            if (p[3] < 1) p[3] = 0;
        }
    }

    /** The alpha inverted, the pixel taking the given colour (black when none is given). */
    static final class AlphaInv extends Op {
        final double[] c;

        AlphaInv(ResolvedColor c) {
            super("alphaInv" + hex(c), true);
            this.c = rgb(c);
        }

        @Override
        void pixel(double[] p) {
            // The colour is set on every pixel whatever its alpha, and the alpha is mirrored: 0.25
            // becomes 0.75, and opaque becomes fully transparent. The colour's own alpha is not
            // used.
            p[0] = c[0];
            p[1] = c[1];
            p[2] = c[2];
            p[3] = 1 - p[3];
        }
    }

    /**
     * {@code a:alphaMod}'s {@code cont}: a copy of the pixel is run through the
     * contained effects, and the alpha they leave multiplies the pixel's own.
     */
    static final class AlphaMod extends Op {
        final Op[] cont;

        AlphaMod(List<Op> cont) {
            // The nested keys in parentheses keep containers with different contents apart in the
            // signature.
            super("alphaMod(" + keys(cont) + ")", true);
            this.cont = cont.toArray(new Op[0]);
        }

        @Override
        void pixel(double[] p) {
            // Working on a clone keeps the inner ops' colour changes away from the pixel; only the
            // inner alpha comes back. An inner alphaModFix 50000 on alpha 0.8 gives 0.4, and the
            // pixel ends at 0.32.
            double[] q = p.clone();
            for (Op op : cont) op.pixel(q);
            p[3] = clamp(p[3] * q[3]);
        }
    }

    /** {@code a:alphaRepl}: whatever was there, a flat {@code a}. */
    static final class AlphaRepl extends Op {
        final double a;

        AlphaRepl(int a) {
            // addsAlpha is set only below 100000. Every pixel takes the flat value, including the
            // transparent ones that apply cleared to black.
            super("alphaRepl" + a, a < 100000);
            this.a = clamp(a / 100000.0);
        }

        @Override
        void pixel(double[] p) {
            p[3] = a;
        }
    }

    /** The format named by an image's leading bytes: jpeg, gif or png, else null. */
    static String formatOf(byte[] b) {
        // Checks the leading signature bytes of JPEG, GIF and PNG. Fewer than four bytes, or any
        // other format, gives null, which clrChangeTolerance treats as an unknown format.
        if (b == null || b.length < 4) return null;
        if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "jpeg";
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        return null;
    }

    /** {@code a:clrChange}'s tolerance on 8-bit levels: 16 for JPEG, 0 for GIF, else 1 under useA and 0 without. */
    static int clrChangeTolerance(String sourceFormat, boolean useA) {
        // The name is matched case-insensitively, and "jpg" counts as JPEG. With a tolerance of
        // 16, a from red of 200 matches levels 184 to 216.
        String f = sourceFormat == null ? "" : sourceFormat.toLowerCase(Locale.ROOT);
        if (f.equals("jpeg") || f.equals("jpg")) return 16;
        if (f.equals("gif")) return 0;
        return useA ? 1 : 0;
    }

    /**
     * {@code a:clrChange}: pixels within the tolerance of the from colour take
     * the to colour, and under {@code useA} also its alpha, provided their own
     * alpha matches the from colour's.
     */
    static final class ClrChange extends Op {
        final int fr, fg, fb, fa;      // from colour bytes; fa meaningful only under useA
        final double[] to;             // replacement colour
        final double toA;              // replacement alpha

        final boolean useA;
        final int tol;                 // -1 until the format is known

        ClrChange(ResolvedColor from, ResolvedColor to, boolean useA) {
            // The from alpha is stored as an 8-bit level to compare with level(p[3]), and the to
            // alpha as 0..1 to assign directly.
            this(from.getRed(), from.getGreen(), from.getBlue(),
                    level(from.getAlpha() / 100000.0), rgb(to),
                    clamp(to.getAlpha() / 100000.0), useA, -1,
                    "clrChange" + hex(from) + "," + hex(to) + (useA ? "" : ",noA"),
                    useA && to.getAlpha() < 100000); // lowers alpha only under useA with a translucent target
        }

        private ClrChange(int fr, int fg, int fb, int fa, double[] to, double toA,
                          boolean useA, int tol, String key, boolean addsAlpha) {
            super(key, addsAlpha);
            this.fr = fr;
            this.fg = fg;
            this.fb = fb;
            this.fa = fa;
            this.to = to;
            this.toA = toA;
            this.useA = useA;
            this.tol = tol;
        }

        /** The op at this format's tolerance. */
        ClrChange forFormat(String sourceFormat) {
            // Returns this when the tolerance already matches. Otherwise it returns a copy that
            // shares the to array and keeps key and addsAlpha, so the signature does not depend on
            // the format.
            int t = clrChangeTolerance(sourceFormat, useA);
            return t == tol ? this : new ClrChange(fr, fg, fb, fa, to, toA, useA, t, key, addsAlpha);
        }

        @Override
        void pixel(double[] p) {
            // A clrChange that never went through forFormat uses the unknown-format tolerance.
            int t = tol < 0 ? clrChangeTolerance(null, useA) : tol;
            // Each channel is compared on its own, not as a distance: from (255,0,0) at tolerance
            // 1 matches (254,1,0) but not (253,0,0).
            if (Math.abs(level(p[0]) - fr) > t
                    || Math.abs(level(p[1]) - fg) > t
                    || Math.abs(level(p[2]) - fb) > t) return;
            // Under useA the alpha must match exactly, with no tolerance.
            if (useA && level(p[3]) != fa) return;
            // The pixel keeps its own alpha unless useA is set.
            p[0] = to[0];
            p[1] = to[1];
            p[2] = to[2];
            if (useA) p[3] = toA;
        }
    }

    /**
     * {@code a:clrRepl}: every pixel takes the colour, the alpha untouched.
     */
    static final class ClrRepl extends Op {
        final double[] c;

        ClrRepl(ResolvedColor c) {
            super("clrRepl" + hex(c), false);
            this.c = rgb(c);
        }

        @Override
        void pixel(double[] p) {
            // Transparent pixels are recoloured too, but they stay invisible since alpha is
            // untouched.
            p[0] = c[0];
            p[1] = c[1];
            p[2] = c[2];
        }
    }

    /**
     * {@code a:fillOverlay}: the fill laid over the whole picture at its own
     * alpha by the blend mode. The alpha is untouched.
     */
    static final class FillOverlay extends Op {
        final double[] c;
        final double a;
        final STBlendMode blend;

        FillOverlay(ResolvedColor c, STBlendMode blend) {
            // The blend mode and the colour with its alpha are both in the key, so overlays
            // differing in either are told apart.
            super("fillOverlay" + (blend == null ? "over" : blend.value()) + hex(c), false);
            this.c = rgb(c);
            // The fill's alpha weighs the blended value against the original; at 100000 the
            // blended value replaces the pixel entirely.
            this.a = clamp(c.getAlpha() / 100000.0);
            this.blend = blend == null ? STBlendMode.OVER : blend;
        }

        @Override
        void pixel(double[] p) {
            for (int i = 0; i < 3; i++) {
                double x = p[i];
                double f;
                switch (blend) {
                    case MULT:
                        f = x * c[i];
                        break;
                    case SCREEN:
                        f = 1 - (1 - x) * (1 - c[i]);
                        break;
                    case DARKEN:
                        f = Math.min(x, c[i]);
                        break;
                    case LIGHTEN:
                        f = Math.max(x, c[i]);
                        break;
                    default:
                        f = c[i]; // over
                }
                // Over at alpha 0.5 with a channel of 0.2 and a fill of 1 gives 0.6. Mult at full
                // alpha, 0.5 times 0.5, gives 0.25. Blend modes other than the four listed are
                // mixed as over.
                p[i] = clamp(x + (f - x) * a);
            }
        }
    }

    /** {@code a:tint}, through HSL: the hue moved towards the given one by the amount. */
    static final class Tint extends Op {
        final double hue;
        final double amt;

        Tint(int hue, int amt) {
            super("tint" + hue + "," + amt, false);
            // The hue is divided by 2.16E07 into a fraction of a turn, the 0..1 range that
            // rgbToHsl returns, and the amount into a fraction.
            this.hue = hue / 2.16E07;
            this.amt = amt / 100000.0;
        }

        @Override
        void pixel(double[] p) {
            double[] hsl = rgbToHsl(p[0], p[1], p[2]);
            // The hue moves the short way round the circle: a target of 0.9 from 0.1 gives d 0.8,
            // wrapped to -0.2, and an amount of 0.5 lands on 0.0. Saturation and luminance are
            // kept, so grey pixels stay grey.
            double d = hue - hsl[0];
            if (d > 0.5 + 1e-9) d -= 1;
            else if (d < -0.5 - 1e-9) d += 1;
            double h = (hsl[0] + amt * d) % 1;
            if (h < 0) h += 1;
            hslToRgb(h, hsl[1], hsl[2], p);
        }
    }

    /**
     * {@code a:hsl}: hue, saturation and luminance offsets, each added to the
     * pixel's own.
     */
    static final class Hsl extends Op {
        final double hue;
        final double sat;
        final double lum;

        Hsl(int hue, int sat, int lum) {
            super("hsl" + hue + "," + sat + "," + lum, false);
            this.hue = hue / 2.16E07;
            this.sat = sat / 100000.0;
            this.lum = lum / 100000.0;
        }

        @Override
        void pixel(double[] p) {
            double[] hsl = rgbToHsl(p[0], p[1], p[2]);
            // Offsets wrap the hue, so 0.9 plus 0.2 gives 0.1. Saturation and luminance offsets
            // are added and clamped to 0..1.
            double h = (hsl[0] + hue) % 1;
            if (h < 0) h += 1;
            hslToRgb(h, clamp(hsl[1] + sat), clamp(hsl[2] + lum), p);
        }
    }

    /**
     * {@code a:blur}'s {@code rad} in EMU: a Gaussian blur whose sigma is a
     * third of the radius, applied to the whole image rather than per pixel.
     */
    static final class Blur extends Op {
        final long rad;

        Blur(long rad) {
            super("blur" + rad, true); // alpha out is a mixture, whatever went in
            this.rad = rad;
        }

        /**
         * Left empty so a blur can sit in op lists. apply in PictureRecolour calls apply here
         * instead, and AlphaMod's container has its blurs removed.
         */
        @Override
        void pixel(double[] p) {
            // Applied over the whole image in apply.
        }

        void apply(int[] px, int w, int h, double pixelsPerPoint) {
            // 12700 EMU to the point; sigma is a third of the radius.
            double sigma = rad / 12700.0 / 3 * pixelsPerPoint;
            // Sigma below 0.3 pixels, or NaN, returns without blurring.
            if (!(sigma >= 0.3)) return;

            // Sigma is capped at the larger image dimension.
            blur(px, w, h, Math.min(sigma, Math.max(w, h)), MAX_SIGMA);
        }

        /** The largest sigma blurred at full resolution; larger ones are blurred on a downscaled image. */
        static final double MAX_SIGMA = 8;

        /**
         * A Gaussian blur in premultiplied alpha. Where sigma exceeds
         * {@code maxSigma}, the image is averaged down by a whole factor,
         * blurred, and scaled back up bilinearly.
         */
        static void blur(int[] px, int w, int h, double sigma, double maxSigma) {
            // f is the downscale factor: a sigma of 44.4 with a maximum of 8 gives ceil(5.55),
            // which is 6, so 6-by-6 cells are averaged and blurred at sigma 7.4. Capping f at the
            // larger dimension keeps at least one cell.
            int f = (int) Math.min(Math.max(w, h),
                    Math.max(1, Math.ceil(sigma / maxSigma)));
            // The ceiling division leaves partial cells at the right and bottom edges; count
            // averages those only over the pixels they contain.
            int sw = (w + f - 1) / f;
            int sh = (h + f - 1) / f;
            int sn = sw * sh;

            // Premultiplied colour planes and an alpha plane, averaged over
            // f-by-f cells.
            float[][] ch = new float[4][sn];
            int[] count = f == 1 ? null : new int[sn];
            for (int y = 0; y < h; y++) {
                int row = y / f * sw;
                for (int x = 0; x < w; x++) {
                    int s = row + x / f;
                    int v = px[y * w + x];
                    // Colour is weighted by alpha, so the colour of a transparent pixel adds
                    // nothing to its neighbours.
                    float a = (v >>> 24) / 255f;
                    ch[3][s] += a;
                    ch[0][s] += ((v >> 16) & 0xFF) / 255f * a;
                    ch[1][s] += ((v >> 8) & 0xFF) / 255f * a;
                    ch[2][s] += (v & 0xFF) / 255f * a;
                    if (count != null) count[s]++;
                }
            }
            // With f 1 each cell holds one pixel, so no division is needed.
            if (count != null) {
                for (float[] c : ch) {
                    for (int s = 0; s < sn; s++) c[s] /= count[s];
                }
            }

            // Two separable convolutions over a normalized kernel, horizontal
            // then vertical.
            float[] k = kernel(sigma / f);
            for (float[] c : ch) {
                gaussian(c, sw, sh, k, true);
                gaussian(c, sw, sh, k, false);
            }

            float[] p = new float[4];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (f == 1) {
                        int s = y * w + x;
                        for (int j = 0; j < 4; j++) p[j] = ch[j][s];
                    } else {
                        // Bilinear up to full size, borders clamped.
                        float u = Math.min(sw - 1, Math.max(0, (x + 0.5f) / f - 0.5f));
                        float v = Math.min(sh - 1, Math.max(0, (y + 0.5f) / f - 0.5f));
                        int x0 = (int) u, y0 = (int) v;
                        int x1 = Math.min(sw - 1, x0 + 1), y1 = Math.min(sh - 1, y0 + 1);
                        float fx = u - x0, fy = v - y0;
                        for (int j = 0; j < 4; j++) {
                            float[] c = ch[j];
                            float top = c[y0 * sw + x0] * (1 - fx) + c[y0 * sw + x1] * fx;
                            float bottom = c[y1 * sw + x0] * (1 - fx) + c[y1 * sw + x1] * fx;
                            p[j] = top * (1 - fy) + bottom * fy;
                        }
                    }
                    float a = p[3];
                    // A zero alpha level writes 0, which also avoids dividing by a zero alpha;
                    // channels pushed above 1 by rounding are clamped by level.
                    int al = level(a);
                    // Unpremultiplied on the way out.
                    px[y * w + x] = al == 0 ? 0 :
                            (al << 24) |
                            (level(p[0] / a) << 16) |
                            (level(p[1] / a) << 8) |
                             level(p[2] / a);
                }
            }
        }

        private static float[] kernel(double sigma) {
            // A sigma of 1 gives r 3, so seven taps.
            int r = (int) Math.ceil(3 * sigma); // cut at 3 sigma
            float[] k = new float[2 * r + 1];
            double sum = 0;
            // Taps run from -r to r, with the centre at index r.
            for (int i = -r; i <= r; i++) {
                double v = Math.exp(-i * i / (2.0 * sigma * sigma));
                k[i + r] = (float) v;
                sum += v;
            }
            // Normalized by its own sum.
            for (int i = 0; i < k.length; i++) k[i] = (float) (k[i] / sum);
            return k;
        }

        /**
         * Each line is copied first because results are written back into c in place. Indices past
         * the ends are clamped, so edge pixels are repeated rather than mixed with zeros.
         */
        private static void gaussian(float[] c, int w, int h, float[] k, boolean horizontal) {
            int r = k.length / 2;
            int len = horizontal ? w : h;
            int lines = horizontal ? h : w;
            float[] line = new float[len];
            for (int l = 0; l < lines; l++) {
                for (int i = 0; i < len; i++) {
                    line[i] = c[horizontal ? l * w + i : i * w + l];
                }
                for (int i = 0; i < len; i++) {
                    float s = 0;
                    for (int j = -r; j <= r; j++) {
                        int x = Math.min(len - 1, Math.max(0, i + j));
                        s += line[x] * k[j + r];
                    }
                    c[horizontal ? l * w + i : i * w + l] = s;
                }
            }
        }
    }

    /**
     * The same ';' join as the constructor, used for AlphaMod's nested key.
     */
    private static String keys(List<Op> ops) {
        StringBuilder b = new StringBuilder();
        for (Op op : ops) {
            if (b.length() > 0) b.append(';');
            b.append(op.key);
        }
        return b.toString();
    }

    private static double[] rgb(ResolvedColor c) {
        // Alpha is dropped; ops that need a colour's alpha read getAlpha separately.
        return new double[]{c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0};
    }

    /**
     * The hue is a fraction of a turn in 0..1. A grey returns hue 0 and saturation 0. Pure red
     * (1,0,0) gives l 0.5, s 1 and h 0.
     */
    static double[] rgbToHsl(double r, double g, double b) {
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double l = (max + min) / 2;
        if (max == min) return new double[]{0, 0, l};
        double d = max - min;
        double s = l <= 0.5 ? d / (max + min) : d / (2 - max - min);
        double h;
        if (max == r) h = (g - b) / d;
        else if (max == g) h = 2 + (b - r) / d;
        else h = 4 + (r - g) / d;
        h /= 6;
        if (h < 0) h += 1;
        return new double[]{h, s, l};
    }

    static void hslToRgb(double h, double s, double l, double[] out) {
        // Only the first three entries of out are written, so the pixel's alpha survives; a
        // saturation of 0 gives a grey at the luminance.
        if (s == 0) {
            out[0] = out[1] = out[2] = l;
            return;
        }
        double m2 = l <= 0.5 ? l * (1 + s) : l + s - l * s;
        double m1 = 2 * l - m2;
        out[0] = clamp(hue(m1, m2, h + 1.0 / 3));
        out[1] = clamp(hue(m1, m2, h));
        out[2] = clamp(hue(m1, m2, h - 1.0 / 3));
    }

    private static double hue(double m1, double m2, double h) {
        // The hue is wrapped into 0..1 before the pieces are chosen, so the ±1/3 offsets from
        // hslToRgb need no wrapping of their own.
        h %= 1;
        if (h < 0) h += 1;
        if (h < 1.0 / 6) return m1 + (m2 - m1) * h * 6;
        if (h < 1.0 / 2) return m2;
        if (h < 2.0 / 3) return m1 + (m2 - m1) * (2.0 / 3 - h) * 6;
        return m1;
    }

}
