/*
 * Turns the paint of a resolved VML shape into values a renderer can draw: a DrawingML fill
 * object, an optional picture fill, an a:ln line and a list of shadow offsets. The static factory
 * of() controls the flow. It chooses the fill branch from the v:fill type, builds the line under
 * shape rules, turns raw shadow arrays into Shadow objects, and checks for perspective shadows and
 * extrusions. Every fragment passes through read(), so XML that cannot be parsed yields null
 * instead of throwing. Helpers such as fill(), line(), dash(), number() and srgb() have package
 * access, so other converters can reuse them with their own problem code.
 */
package org.docx4j.model.shapes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTGradientFillProperties;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNoFillProperties;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.jaxb.Context;
import org.docx4j.vml.CTFill;
import org.docx4j.vml.CTShadow;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.CTStroke;
import org.docx4j.vml.STFillMethod;
import org.docx4j.vml.STFillType;
import org.docx4j.vml.STImageAspect;
import org.docx4j.vml.STShadowType;
import org.docx4j.vml.STStrokeArrowLength;
import org.docx4j.vml.STStrokeArrowType;
import org.docx4j.vml.STStrokeArrowWidth;
import org.docx4j.vml.STStrokeEndCap;
import org.docx4j.vml.STStrokeJoinStyle;
import org.docx4j.vml.STStrokeLineStyle;
import org.docx4j.vml.officedrawing.CTExtrusion;
import org.docx4j.vml.officedrawing.STTrueFalse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The paint of a resolved VML shape: fill, picture fill, line and shadows.
 *
 * <p>Fills and lines are built as DrawingML fragments and unmarshalled into JAXB
 * objects: a {@code CT_SolidColorFillProperties}, {@code CT_GradientFillProperties} or
 * {@code CT_NoFillProperties} for the fill, and a {@code CT_LineProperties} for the
 * line. What cannot be represented is recorded as a problem code.
 */
public final class VmlPaint
{
    private static final Logger log = LoggerFactory.getLogger(VmlPaint.class);

    /**
     * Problem codes for features that cannot be drawn. of() adds them to the problems list through
     * add(), and the list holds each code at most once.
     */
    public static final String FILL = "render.shape.vml_fill";
    public static final String LINE = "render.shape.vml_line";
    public static final String SHADOW = "render.shape.vml_shadow";
    public static final String THREE_D = "render.shape.vml_3d";
    public static final String NOT_DRAWN = "render.shape.vml_not_drawn";

    /**
     * The DrawingML main namespace, declared on the root of every built fragment so that
     * unmarshalling binds it to the org.docx4j.dml classes.
     */
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";

    /**
     * A picture fill: a {@code type="tile"}, {@code type="pattern"} or {@code
     * type="frame"} {@code v:fill}.
     */
    public static final class Picture
    {
        /**
         * TILE, PATTERN and FRAME map one-to-one from the STFillType that picture() was called
         * with.
         */
        public enum Kind { TILE, PATTERN, FRAME }

        private final Kind kind;
        private final String relId;
        private final double sizeW;
        private final double sizeH;
        private final double originX;
        private final double originY;
        private final String aspect;
        private final String colour;
        private final String colour2;
        private final double opacity;

        /**
         * Package-private, so instances are only made by picture() in this class, after size,
         * origin and colours have been normalised.
         */
        Picture(final Kind kind, final String relId, final double sizeW, final double sizeH,
            final double originX, final double originY, final String aspect,
            final String colour, final String colour2, final double opacity)
        {
            this.kind = kind;
            this.relId = relId;
            this.sizeW = sizeW;
            this.sizeH = sizeH;
            this.originX = originX;
            this.originY = originY;
            this.aspect = aspect;
            this.colour = colour;
            this.colour2 = colour2;
            this.opacity = opacity;
        }

        public Kind getKind() { return kind; }

        /** The relationship id of the picture part. */
        public String getRelId() { return relId; }

        /** The tile width, or NaN when {@code v:fill size} is absent or not positive. */
        public double getSizeWidth() { return sizeW; }

        /** The tile height, or NaN; see {@link #getSizeWidth()}. */
        public double getSizeHeight() { return sizeH; }

        /** The horizontal {@code v:fill origin}. */
        public double getOriginX() { return originX; }

        /** The vertical {@code v:fill origin}. */
        public double getOriginY() { return originY; }

        /** The {@link STImageAspect} value, {@code ignore} by default. */
        public String getAspect() { return aspect; }

        /** The fill colour. */
        public String getColour() { return colour; }

        /** The {@code v:fill color2}, white when absent. */
        public String getColour2() { return colour2; }

        /** The fill opacity. */
        public double getOpacity() { return opacity; }
    }

    /** One shadow: its offset, colour and opacity. */
    public static final class Shadow
    {
        /**
         * Offsets are taken unchanged from offset(), so a percentage offset has already been
         * scaled by the shape's width or height.
         */
        private final double dx;
        private final double dy;
        private final String rgb;
        private final double opacity;

        Shadow(final double dx, final double dy, final String rgb, final double opacity)
        {
            this.dx = dx;
            this.dy = dy;
            this.rgb = rgb;
            this.opacity = opacity;
        }

        public double getDx() { return dx; }

        public double getDy() { return dy; }

        /** Six hex digits, without the {@code #}. */
        public String getRgb() { return rgb; }

        public double getOpacity() { return opacity; }
    }

    /**
     * Declared as Object because it holds a CTSolidColorFillProperties, CTGradientFillProperties
     * or CTNoFillProperties, or null when read() could not unmarshal the fragment.
     */
    private final Object fill;
    private final Picture picture;
    private final CTLineProperties line;
    private final List<Shadow> shadows;

    /** Problem codes, each at most once, in first-seen order. */
    private final List<String> problems;

    /** Whether the stroke states its join style. */
    private final boolean joinStated;

    /**
     * Both lists are wrapped read-only, so the object cannot change after of() returns. The
     * wrappers are views, and the ArrayLists passed in are not handed out anywhere else.
     */
    private VmlPaint(final Object fill, final Picture picture, final CTLineProperties line,
        final List<Shadow> shadows, final List<String> problems, final boolean joinStated)
    {
        this.joinStated = joinStated;
        this.fill = fill;
        this.picture = picture;
        this.line = line;
        this.shadows = Collections.unmodifiableList(shadows);
        this.problems = Collections.unmodifiableList(problems);
    }

    /**
     * The DrawingML fill, or {@code null} when the shape is not filled or is filled
     * with a tile or pattern {@link #getPicture() picture}.
     */
    public Object getFill() { return fill; }

    /** The picture fill, or {@code null}. */
    public Picture getPicture() { return picture; }

    /** The line, or {@code null} when the shape is not stroked. */
    public CTLineProperties getLine() { return line; }

    /** The shadows to draw. */
    public List<Shadow> getShadows() { return shadows; }

    /** Whether {@code v:stroke/@joinstyle} is set. */
    public boolean isJoinStated() { return joinStated; }

    /** The problem codes, each at most once, in first-seen order. */
    public List<String> getProblems() { return problems; }

    /** Reads the paint of a resolved shape of the given width and height. */
    public static VmlPaint of(final VmlShapes.Resolved r, final double w, final double h)
    {
        // Filled in order by the fill, line, shadow and 3D checks below, so the first problem met
        // stays first.
        final List<String> problems = new ArrayList<>();
        final String fillRgb = fillColour(r);
        Object fill = null;
        Picture picture = null;
        if (r.isFilled())
        {
            // A null type, meaning no v:fill type or no v:fill at all, goes to the else branch and
            // is handled by fill().
            final STFillType type = r.child(CTFill.class, CTFill::getType);
            // For a picture fill, the rules are as follows. A missing relationship id paints solid
            // and records FILL. FRAME keeps the picture and also a solid fill under it. TILE
            // leaves the fill null and relies on the picture only. PATTERN does the same but
            // records FILL as well.
            if (type == STFillType.TILE || type == STFillType.PATTERN || type == STFillType.FRAME)
            {
                picture = picture(r, type, fillRgb);
                if (picture == null)
                {
                    add(problems, FILL);
                    fill = solid(fillRgb, opacity(r));
                }
                else if (type == STFillType.FRAME)
                    fill = solid(fillRgb, opacity(r));
                else if (type == STFillType.PATTERN)
                    add(problems, FILL);
            }
            else
                fill = fill(r, fillRgb, problems, FILL);
        }
        // The true flag gives the full shape treatment: a 0.24pt width floor, compound lines, a
        // default join and arrowheads.
        final CTLineProperties line = line(r, fillRgb, problems, LINE, true);
        final List<Shadow> shadows = new ArrayList<>();
        // shadows() stores the colour as a double. Casting back to int and formatting with %06X
        // restores six hex digits; for example, 8421504.0 becomes "808080".
        for (final double[] s : shadows(r, w, h))
            shadows.add(new Shadow(s[0], s[1], String.format("%06X", (int) s[2]), s[3]));
        // shadows() already returns nothing for a perspective shadow that is on, so this check
        // only records the problem. A perspective shadow that is off records nothing.
        if (r.has(CTShadow.class) && VmlShapes.isTrue(r.child(CTShadow.class, CTShadow::getOn))
            && r.child(CTShadow.class, CTShadow::getType) == STShadowType.PERSPECTIVE)
            add(problems, SHADOW);
        if (r.has(CTExtrusion.class))
        {
            final STTrueFalse on = r.child(CTExtrusion.class, CTExtrusion::getOn);
            // Only the T and TRUE literals count as on here; any other value, or none, leaves the
            // extrusion unreported.
            if (on == STTrueFalse.T || on == STTrueFalse.TRUE)
                add(problems, THREE_D);
        }
        // joinStated reflects only the source attribute. The default join that line() picks for a
        // shape does not make it true.
        return new VmlPaint(fill, picture, line, shadows, problems,
            r.child(CTStroke.class, CTStroke::getJoinstyle) != null);
    }

    /**
     * A linear contains() check is enough because there are only a handful of codes. It keeps
     * insertion order and drops repeats.
     */
    private static void add(final List<String> problems, final String code)
    {
        if (!problems.contains(code))
            problems.add(code);
    }

    /** The fill colour as six hex digits; never null, white when nothing gives one. */
    public static String fillColour(final VmlShapes.Resolved r)
    {
        // The v:fill colour takes precedence over the shape's fillcolor. Only when both are null
        // is "white" resolved, and FFFFFF is the last fallback if resolution returns null.
        String c = r.child(CTFill.class, CTFill::getColor);
        if (c == null)
            c = r.getFillcolor();
        final String rgb = VmlColours.rgb(c == null ? "white" : c);
        return rgb == null ? "FFFFFF" : rgb;
    }

    /** The effective opacity: the fill's own, else the shape's. */
    static double opacity(final VmlShapes.Resolved r)
    {
        // NaN is used as the default so that an absent or unreadable fill opacity can be told
        // apart from a real value.
        double opacity = number(r.child(CTFill.class, CTFill::getOpacity), Double.NaN);
        if (Double.isNaN(opacity))
            opacity = number(r.attribute(CTShape::getOpacity, CTShapetype::getOpacity), 1.0);
        // Clamped to [0, 1]. For example, "150%" gives 1.5 and then 1, while "-0.2" gives 0.
        return Math.max(0, Math.min(1, opacity));
    }

    /**
     * The fill of a shape: {@code a:noFill} when it is not filled, {@code a:gradFill} for
     * a gradient, otherwise a solid fill in the start colour. A picture fill type is
     * recorded with the given code and painted solid.
     */
    static Object fill(final VmlShapes.Resolved r, final String rgb, final List<String> problems,
        final String problem)
    {
        // Callers such as of() check isFilled() first. This guard serves other callers, which get
        // an explicit a:noFill instead of null.
        if (!r.isFilled())
            return new CTNoFillProperties();
        final double opacity = opacity(r);

        final STFillType type = r.child(CTFill.class, CTFill::getType);
        if (type == STFillType.GRADIENT || type == STFillType.GRADIENT_RADIAL)
        {
            // A missing second colour, when resolution returns null, falls back to white. The
            // second opacity falls back to the first.
            String rgb2 = VmlColours.rgb(r.child(CTFill.class, CTFill::getColor2), rgb);
            if (rgb2 == null)
                rgb2 = "FFFFFF";
            final double opacity2 = number(r.child(CTFill.class, CTFill::getOpacity2), opacity);
            // Focus may be written as a fraction or as a plain percentage. "50%" gives 0.5 through
            // number(), and "50" exceeds 1, so it is divided by 100 and also gives 0.5. Exactly
            // 100 or -100 gives ±1 and is not divided.
            double focus = number(r.child(CTFill.class, CTFill::getFocus), 0);
            if (Math.abs(focus) > 1)
                focus /= 100;
            final STFillMethod method = r.child(CTFill.class, CTFill::getMethod);
            // Any method other than NONE or LINEAR counts as sigma, including an absent method,
            // where method is null.
            final boolean sigma = method != STFillMethod.NONE && method != STFillMethod.LINEAR;

            final List<double[]> stops = VmlWordArt.stops(
                VmlWordArt.run(r.child(CTFill.class, CTFill::getColors), rgb, opacity, rgb2, opacity2),
                focus, sigma);
            // rotWithShape="1" makes the gradient turn with the shape. Each stop's position is
            // multiplied by 100000 and rounded, so a position of 0.25 becomes pos="25000".
            final StringBuilder x = new StringBuilder("<a:gradFill xmlns:a=\"" + A + "\" rotWithShape=\"1\"><a:gsLst>");
            for (final double[] s : stops)
                x.append("<a:gs pos=\"").append(Math.round(s[0] * 100000)).append("\">")
                    .append(srgb(String.format("%06X", (int) s[1]), s[2])).append("</a:gs>");
            x.append("</a:gsLst>");
            if (type == STFillType.GRADIENT_RADIAL)
                x.append("<a:path path=\"circle\"><a:fillToRect l=\"50000\" t=\"50000\" r=\"50000\" b=\"50000\"/></a:path>");
            else
            {
                // Converts the VML fill angle to an a:lin angle.
                final BigDecimal angle = r.child(CTFill.class, CTFill::getAngle);
                final double vml = angle == null ? 0 : angle.doubleValue();
                // The double modulo keeps the result in [0, 360), because Java's % keeps the sign
                // of the dividend. With angle 30, the result is (60 % 360 + 360) % 360 = 60,
                // written as 3600000. With angle 180, -90 becomes 270, written as 16200000.
                final double ang = ((90 - vml) % 360 + 360) % 360;
                x.append("<a:lin ang=\"").append(Math.round(ang * 60000)).append("\" scaled=\"1\"/>");
            }
            x.append("</a:gradFill>");

            // If the gradient fragment cannot be unmarshalled, control falls through to the solid
            // fill in the start colour.
            final Object g = read(x.toString(), CTGradientFillProperties.class);
            if (g != null)
                return g;
        }
        else if (type == STFillType.TILE || type == STFillType.PATTERN || type == STFillType.FRAME)
        {
            // Same check as add(), with a problem code chosen by the caller.
            if (!problems.contains(problem))
                problems.add(problem);
        }

        return solid(rgb, opacity);
    }

    private static Object solid(final String rgb, final double opacity)
    {
        // May return null when read() fails, so a filled shape can still end up with a null fill.
        return read("<a:solidFill xmlns:a=\"" + A + "\">" + srgb(rgb, opacity) + "</a:solidFill>",
            CTSolidColorFillProperties.class);
    }

    /**
     * The picture a tile, pattern or frame fill refers to.
     *
     * @return {@code null} when there is no relationship id
     */
    private static Picture picture(final VmlShapes.Resolved r, final STFillType type, final String fillRgb)
    {
        // The id attribute is tried first and relid second; whitespace-only values count as
        // absent. The chosen id is trimmed before it is stored.
        String id = r.child(CTFill.class, CTFill::getId);
        if (id == null || id.trim().isEmpty())
            id = r.child(CTFill.class, CTFill::getRelid);
        if (id == null || id.trim().isEmpty())
            return null;

        double sw = Double.NaN;
        double sh = Double.NaN;
        final String size = r.child(CTFill.class, CTFill::getSize);
        if (size != null)
        {
            // The -1 limit keeps empty trailing parts, so "10pt," gives an empty second part
            // instead of a one-element array.
            final String[] p = size.split(",", -1);
            sw = VmlShapes.length(p[0], Double.NaN);
            // A single value gives a square tile.
            sh = p.length > 1 ? VmlShapes.length(p[1], Double.NaN) : sw;
            // !(x > 0) also catches NaN, so an unreadable, zero or negative dimension invalidates
            // both dimensions together.
            if (!(sw > 0) || !(sh > 0))
                sw = sh = Double.NaN;
        }

        double ox = 0;
        double oy = 0;
        final String origin = r.child(CTFill.class, CTFill::getOrigin);
        if (origin != null)
        {
            // Origin parts go through number(), so "0.5,-0.5" gives (0.5, -0.5) and a blank part
            // gives 0. Units are not converted, unlike size.
            final String[] p = origin.split(",", -1);
            ox = number(p[0], 0);
            oy = p.length > 1 ? number(p[1], 0) : 0;
        }

        final STImageAspect aspect = r.child(CTFill.class, CTFill::getAspect);
        final String c2 = VmlColours.rgb(r.child(CTFill.class, CTFill::getColor2), fillRgb);

        return new Picture(
            type == STFillType.TILE ? Picture.Kind.TILE : type == STFillType.PATTERN ? Picture.Kind.PATTERN : Picture.Kind.FRAME,
            id.trim(), sw, sh, finite(ox), finite(oy),
            aspect == null ? "ignore" : aspect.value(), fillRgb, c2 == null ? "FFFFFF" : c2,
            opacity(r));
    }

    /**
     * Turns NaN or an infinite value into 0, so an origin is always finite.
     */
    private static double finite(final double v)
    {
        return Double.isFinite(v) ? v : 0;
    }

    /**
     * The {@code a:ln} for the stroke, or {@code null} when the shape is not stroked.
     *
     * @param shape whether this is a shape rather than a textbox: only a shape gets a
     *        floor on the width, compound lines, a default join and arrowheads; for
     *        anything else a compound line style is recorded as a problem
     */
    static CTLineProperties line(final VmlShapes.Resolved r, final String fillRgb, final List<String> problems,
        final String problem, final boolean shape)
    {
        if (!r.isStroked())
            return null;

        final String c = r.child(CTStroke.class, CTStroke::getColor);
        final String color = c != null ? c : r.getStrokecolor();
        // The stroke colour comes from v:stroke first, then from the shape's strokecolor, and
        // "black" is used when both are missing. The fill colour is passed as a second argument,
        // and 000000 is the fallback when no colour results.
        String rgb = VmlColours.rgb(color == null ? "black" : color, fillRgb);
        if (rgb == null)
            rgb = "000000";
        final double opacity = Math.max(0, Math.min(1, number(r.child(CTStroke.class, CTStroke::getOpacity), 1.0)));
        double pt = r.strokeWeightPt();
        // A hairline needs enough width to survive the conversion to EMU.
        if (shape)
            pt = Math.max(pt, VmlShapes.THINNEST_LINE);
        // 12700 EMU per point. A 0.1pt stroke on a shape is raised to 0.24pt, which gives
        // w="3048"; without the floor it would round to 1270.
        final long w = Math.round(pt * 12700);
        final STStrokeLineStyle ls = r.child(CTStroke.class, CTStroke::getLinestyle);
        String cmpd = "sng";
        if (ls != null && ls != STStrokeLineStyle.SINGLE)
        {
            // Only shapes get a cmpd attribute. For a textbox, any compound style other than
            // single records the problem and the line stays single.
            if (shape)
                cmpd = compound(ls);
            else if (!problems.contains(problem))
                problems.add(problem);
        }
        STStrokeJoinStyle join = r.child(CTStroke.class, CTStroke::getJoinstyle);
        final STStrokeEndCap cap = r.child(CTStroke.class, CTStroke::getEndcap);
        // An absent or other end cap is written as flat.
        final String capAttr = cap == STStrokeEndCap.ROUND ? "rnd" : cap == STStrokeEndCap.SQUARE ? "sq" : "flat";

        final StringBuilder x = new StringBuilder(
            "<a:ln xmlns:a=\"" + A + "\" w=\"" + w + "\" cap=\"" + capAttr + "\"");
        // cmpd is omitted for single lines.
        if (!"sng".equals(cmpd))
            x.append(" cmpd=\"").append(cmpd).append('"');
        x.append('>');
        // The child elements follow the CT_LineProperties sequence: fill, dash, join, then head
        // and tail ends.
        x.append("<a:solidFill>").append(srgb(rgb, opacity)).append("</a:solidFill>");
        x.append("<a:prstDash val=\"").append(dash(r.child(CTStroke.class, CTStroke::getDashstyle), shape)).append("\"/>");
        // No joinstyle on a shape means the default for its kind.
        if (join == null && shape)
            join = defaultJoin(r);
        if (join == STStrokeJoinStyle.BEVEL)
            x.append("<a:bevel/>");
        else if (join == STStrokeJoinStyle.MITER)
            x.append("<a:miter lim=\"800000\"/>");
        else
            x.append("<a:round/>");
        if (shape)
        {
            x.append(end("headEnd", r.child(CTStroke.class, CTStroke::getStartarrow), r.child(CTStroke.class, CTStroke::getStartarrowwidth), r.child(CTStroke.class, CTStroke::getStartarrowlength)));
            x.append(end("tailEnd", r.child(CTStroke.class, CTStroke::getEndarrow), r.child(CTStroke.class, CTStroke::getEndarrowwidth), r.child(CTStroke.class, CTStroke::getEndarrowlength)));
        }
        x.append("</a:ln>");
        // read() returns null on failure, and the cast keeps it null, so a stroked shape can still
        // have a null line.
        return (CTLineProperties) read(x.toString(), CTLineProperties.class);
    }

    /**
     * The join a shape draws with when {@code v:stroke/@joinstyle} says nothing: miter
     * for rectangles, images and arcs, round otherwise.
     */
    private static STStrokeJoinStyle defaultJoin(final VmlShapes.Resolved r)
    {
        // Covers only the three kinds listed; every other kind, including any added later, gets
        // ROUND.
        switch (r.getKind())
        {
            case RECT:
            case IMAGE:
            case ARC:
                return STStrokeJoinStyle.MITER;
            default:
                return STStrokeJoinStyle.ROUND;
        }
    }

    private static String compound(final STStrokeLineStyle ls)
    {
        // Maps VML compound styles to DrawingML cmpd values. SINGLE and any unlisted style both
        // give "sng".
        switch (ls)
        {
            case THIN_THIN:
                return "dbl";
            case THIN_THICK:
                return "thinThick";
            case THICK_THIN:
                return "thickThin";
            case THICK_BETWEEN_THIN:
                return "tri";
            case SINGLE:
            default:
                return "sng";
        }
    }

    private static String end(final String element, final STStrokeArrowType type, final STStrokeArrowWidth width, final STStrokeArrowLength length)
    {
        // Returns an empty string, not null, so the result can always be appended. Unmapped arrow
        // types also give "".
        if (type == null || type == STStrokeArrowType.NONE)
            return "";

        final String t;
        switch (type)
        {
            case BLOCK:
                t = "triangle";
                break;
            case OPEN:
                t = "arrow";
                break;
            case CLASSIC:
                t = "stealth";
                break;
            case OVAL:
                t = "oval";
                break;
            case DIAMOND:
                t = "diamond";
                break;
            default:
                return "";
        }
        // An absent width or length becomes "med", the DrawingML default size.
        final String w = width == STStrokeArrowWidth.NARROW ? "sm" : width == STStrokeArrowWidth.WIDE ? "lg" : "med";
        final String l = length == STStrokeArrowLength.SHORT ? "sm" : length == STStrokeArrowLength.LONG ? "lg" : "med";
        return "<a:" + element + " type=\"" + t + "\" w=\"" + w + "\" len=\"" + l + "\"/>";
    }

    static String dash(final String v, final boolean shape)
    {
        if (v == null)
            return "solid";
        // Lowercasing with Locale.ROOT keeps the names matching in every default locale. For
        // example, "LongDashDot" becomes "lgDashDot".
        switch (v.trim().toLowerCase(Locale.ROOT))
        {
            case "solid":
                return "solid";
            case "dot":
                return "dot";
            case "dash":
                return "dash";
            case "dashdot":
                return "dashDot";
            case "longdash":
                return "lgDash";
            case "longdashdot":
                return "lgDashDot";
            case "longdashdotdot":
                return "lgDashDotDot";
            case "shortdash":
                return "sysDash";
            case "shortdashdot":
                return "sysDashDot";
            case "shortdashdotdot":
                return "sysDashDotDot";
            case "shortdot":
                return "sysDot";
            default:
                // A numeric dash list on a shape becomes sysDash.
                return shape && v.trim().matches("[0-9. ]*[0-9][0-9. ]*") ? "sysDash" : "solid";
        }
    }

    /**
     * The shadows of a shape as {@code {dx, dy, rgb, opacity}}: for a double or emboss
     * shadow the second one first, then the main one. A perspective shadow yields none.
     */
    public static List<double[]> shadows(final VmlShapes.Resolved r, final double w, final double h)
    {
        final List<double[]> out = new ArrayList<>();
        // An empty mutable list is returned for a null shape, a missing v:shadow, or a shadow that
        // is not on.
        if (r == null || !r.has(CTShadow.class) || !VmlShapes.isTrue(r.child(CTShadow.class, CTShadow::getOn)))
            return out;

        final STShadowType type = r.child(CTShadow.class, CTShadow::getType);
        if (type == STShadowType.PERSPECTIVE)
            return out;

        final String fillRgb = fillColour(r);
        // Both shadows share one opacity, clamped to [0, 1].
        final double opacity = Math.max(0, Math.min(1, number(r.child(CTShadow.class, CTShadow::getOpacity), 1.0)));

        if (type == STShadowType.DOUBLE || type == STShadowType.EMBOSS)
        {
            // The second shadow defaults to an offset of (-2, -2) and colour CBCBCB. It is added
            // first so that it is drawn under the main one.
            final double[] o2 = offset(r.child(CTShadow.class, CTShadow::getOffset2), w, h, -2, -2);
            final String c2 = VmlColours.rgb(r.child(CTShadow.class, CTShadow::getColor2), fillRgb);
            // The hex colour is parsed with radix 16 and stored in a double slot of the array;
            // of() turns it back into text.
            out.add(new double[]{o2[0], o2[1], Integer.parseInt(c2 == null ? "CBCBCB" : c2, 16), opacity});
        }

        // The main shadow defaults to an offset of (2, 2) and colour 808080.
        final double[] o = offset(r.child(CTShadow.class, CTShadow::getOffset), w, h, 2, 2);
        final String c = VmlColours.rgb(r.child(CTShadow.class, CTShadow::getColor), fillRgb);
        out.add(new double[]{o[0], o[1], Integer.parseInt(c == null ? "808080" : c, 16), opacity});
        return out;
    }

    /**
     * A comma-separated {@code v:shadow} offset pair. A blank string gives the defaults,
     * a blank component gives 0, and a percentage is taken of the shape's width or
     * height.
     */
    static double[] offset(final String v, final double w, final double h, final double dx, final double dy)
    {
        if (v == null || v.trim().isEmpty())
            return new double[]{dx, dy};

        final String[] p = v.split(",", -1);
        // Starts from the defaults, so a single component like "3pt" replaces only dx and keeps
        // the default dy.
        final double[] out = {dx, dy};
        // Parts after the second are ignored.
        for (int i = 0; i < 2 && i < p.length; i++)
        {
            final String s = p[i].trim();
            if (s.isEmpty())
                out[i] = 0;
            else
            {
                // With w = 200, "50%" gives 0.5 × 200 = 100. Values without % go through
                // VmlShapes.length with 0 as the fallback, and a non-finite result becomes 0.
                final double d = s.endsWith("%") ? number(s, 0) * (i == 0 ? w : h) : VmlShapes.length(s, 0);
                out[i] = Double.isFinite(d) ? d : 0;
            }
        }
        return out;
    }

    /**
     * A decimal, a percentage, or a value with an {@code f} suffix in units of 1/65536.
     */
    static double number(final String s, final double dflt)
    {
        // Null or blank input returns the default, and so does any text that does not parse.
        if (s == null || s.trim().isEmpty())
            return dflt;
        final String v = s.trim();
        try
        {
            final double d;
            // The f suffix is checked first: "32768f" gives 0.5 and "50%" gives 0.5. Something
            // like "1e400" parses to infinity and returns the default.
            if (v.endsWith("f"))
                d = Double.parseDouble(v.substring(0, v.length() - 1)) / 65536;
            else if (v.endsWith("%"))
                d = Double.parseDouble(v.substring(0, v.length() - 1)) / 100;
            else
                d = Double.parseDouble(v);
            return Double.isFinite(d) ? d : dflt;
        }
        catch (final NumberFormatException e)
        {
            return dflt;
        }
    }

    static String srgb(final String rgb, final double opacity)
    {
        final StringBuilder s = new StringBuilder("<a:srgbClr val=\"").append(rgb).append("\">");
        // No alpha element is written for opacity of 1 or more. Otherwise opacity 0.5 gives
        // val="50000", and anything below 0 is written as 0.
        if (opacity < 1)
            s.append("<a:alpha val=\"").append(Math.max(0, Math.round(opacity * 100000))).append("\"/>");
        return s.append("</a:srgbClr>").toString();
    }

    /** Unmarshals a DrawingML fragment, or returns {@code null} when it cannot be read. */
    static Object read(final String xml, final Class<?> as)
    {
        try
        {
            // unwrap strips a JAXBElement wrapper, so callers get the CT object itself and can
            // cast it.
            return XmlUtils.unwrap(XmlUtils.unmarshalString(xml, Context.jc, as));
        }
        catch (final Exception e)
        {
            // Any exception is only logged as a warning, never rethrown; callers must allow for a
            // null result.
            log.warn("VML paint couldn't be read: " + e.getMessage());
            return null;
        }
    }
}
