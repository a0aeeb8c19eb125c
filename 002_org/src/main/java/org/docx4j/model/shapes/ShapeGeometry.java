/*
 * Turns DrawingML shape geometry into drawable outlines. A custom geometry, a preset shape or a
 * preset text warp is first read by GeometryReader into a Read. That Read then goes through one
 * shared evaluate step against the extent in EMU, and the resulting paths, text rectangle and
 * connection sites are converted to points. Preset and warp definitions come from PresetGeometries
 * and are read once per name into two static caches, which also remember failures as strings.
 * Reading adjustments, reading a definition and evaluating all fall back to ShapeOutlines.box with
 * a problem code and a detail instead of throwing.
 */
package org.docx4j.model.shapes;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTCustomGeometry2D;
import org.docx4j.dml.CTGeomGuide;
import org.docx4j.dml.CTPresetGeometry2D;
import org.docx4j.dml.CTPresetTextShape;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.STShapeType;
import org.docx4j.dml.STTextShapeType;
import org.apache.poi.sl.draw.geom.Context;
import org.apache.poi.sl.draw.geom.GuideIf;
import org.apache.poi.sl.draw.geom.IAdjustableShape;
import org.apache.poi.sl.draw.geom.PathIf;

/**
 * Evaluates a shape's preset or custom geometry at the shape's extent (EMU)
 * into outlines in points.
 *
 * <p>Preset geometries are the shape type's definition with its
 * {@code a:avLst} adjustments applied; {@code custGeom} evaluates its own
 * guide formulas. Where the geometry cannot be read, the result is the
 * extent box, with the reason in {@link ShapeOutlines#getProblem()}.</p>
 */
public final class ShapeGeometry {
    /**
     * EMU in one point; for example 914400 EMU, one inch, divides to 72 pt.
     */
    private static final double EMU_PER_POINT = 12700d;

    private ShapeGeometry() {
    }

    /**
     * Picks custGeom ahead of prstGeom when both are set; a null spPr, or one with neither, gives
     * no outlines, the whole extent as the text rectangle and no connection sites.
     */
    public static ShapeOutlines outlines(CTShapeProperties spPr, long cx, long cy) {
        if (spPr != null && spPr.getCustGeom() != null)
            return outlines(spPr.getCustGeom(), cx, cy);
        if (spPr != null && spPr.getPrstGeom() != null)
            return outlines(spPr.getPrstGeom(), cx, cy);
        // With no geometry element there is no preset to fail, so no
        // problem is reported.
        return new ShapeOutlines(Collections.emptyList(),
                new Rectangle2D.Double(0, 0, cx / EMU_PER_POINT, cy / EMU_PER_POINT),
                Collections.emptyList());
    }

    public static ShapeOutlines outlines(CTPresetGeometry2D prstGeom, long cx, long cy) {
        STShapeType type = prstGeom.getPrst();
        if (type == null)
            return box(cx, cy, ShapeOutlines.UNKNOWN_PRESET, "a prstGeom with no prst");
        // preset returns either a cached Read or a String message, so the String test separates
        // failure from success and the later cast to Read cannot fail.
        Object preset = preset(type.value());
        if (preset instanceof String)
            return box(cx, cy, ShapeOutlines.UNKNOWN_PRESET, (String) preset);
        Map<String, GuideIf> avLst;
        try {
            avLst = GeometryReader.adjustments(prstGeom.getAvLst());
        } catch (GeometryReader.OverLimit e) {
            return box(cx, cy, ShapeOutlines.OVER_LIMIT, type.value() + "'s adjustments: " + e.getMessage());
        } catch (RuntimeException e) {
            // An unreadable adjustment falls back to the box rather than
            // failing the whole page.
            return box(cx, cy, ShapeOutlines.BAD_GEOMETRY, type.value() + "'s adjustments: " + e.getMessage());
        }
        // An empty avLst passes NO_ADJUSTMENTS; otherwise each adjustment name is looked up in the
        // map, and a name absent from avLst gets null and so keeps its default.
        return evaluate((GeometryReader.Read) preset, avLst.isEmpty()
                ? NO_ADJUSTMENTS : avLst::get, cx, cy, type.value());
    }

    public static ShapeOutlines outlines(CTCustomGeometry2D custGeom, long cx, long cy) {
        GeometryReader.Read read;
        try {
            // A custGeom is read afresh on every call, with no cache, and is evaluated with
            // NO_ADJUSTMENTS.
            read = GeometryReader.read(custGeom);
        } catch (GeometryReader.OverLimit e) {
            return box(cx, cy, ShapeOutlines.OVER_LIMIT, "a custGeom: " + e.getMessage());
        } catch (RuntimeException e) {
            return box(cx, cy, ShapeOutlines.BAD_GEOMETRY, "a custGeom: " + e.getMessage());
        }
        return evaluate(read, NO_ADJUSTMENTS, cx, cy, "a custGeom");
    }

    /**
     * Keyed by preset or warp name; each value is a GeometryReader.Read or, for a name that
     * failed, the failure message as a String.
     */
    private static final Map<String, Object> PRESETS = new ConcurrentHashMap<>();
    private static final Map<String, Object> WARPS = new ConcurrentHashMap<>();

    /**
     * A text warp ({@code a:prstTxWarp}) evaluated over the band the text is
     * laid out in.
     *
     * @param prstTxWarp the warp; {@code null} or one with no preset gives
     *        the box with a problem
     * @param w          the width of the band the text is laid out in (pt)
     * @param h          its height (pt)
     */
    public static ShapeOutlines textWarp(CTPresetTextShape prstTxWarp, double w, double h) {
        // The band's points become EMU so the warp is evaluated like a shape extent: 72 pt rounds
        // to 914400 EMU, and evaluate converts the result back to points.
        long cx = Math.round(w * EMU_PER_POINT);
        long cy = Math.round(h * EMU_PER_POINT);
        STTextShapeType type = prstTxWarp == null ? null : prstTxWarp.getPrst();
        if (type == null)
            return box(cx, cy, ShapeOutlines.UNKNOWN_PRESET, "a prstTxWarp with no prst");
        Object warp = warp(type.value());
        if (warp instanceof String)
            return box(cx, cy, ShapeOutlines.UNKNOWN_PRESET, (String) warp);
        Map<String, GuideIf> avLst;
        try {
            avLst = GeometryReader.adjustments(prstTxWarp.getAvLst());
        } catch (GeometryReader.OverLimit e) {
            return box(cx, cy, ShapeOutlines.OVER_LIMIT, type.value() + "'s adjustments: " + e.getMessage());
        } catch (RuntimeException e) {
            return box(cx, cy, ShapeOutlines.BAD_GEOMETRY, type.value() + "'s adjustments: " + e.getMessage());
        }
        return evaluate((GeometryReader.Read) warp, avLst.isEmpty()
                ? NO_ADJUSTMENTS : avLst::get, cx, cy, type.value());
    }

    private static Object warp(String name) {
        // Same pattern as preset: a miss reads the definition and stores the result, so concurrent
        // misses for one name may each read it and the later put replaces the earlier.
        Object found = WARPS.get(name);
        if (found != null) return found;
        CTCustomGeometry2D definition = TextWarps.get().get(name);
        if (definition == null)
            found = "no definition of the text warp " + name;
        else
            try {
                // For these warps, ss in the guide formulas is read as h,
                // on a copy so the shared definition stays as it is.
                CTCustomGeometry2D copy = definition;
                // Only the named warps are copied; every other warp is read straight from the
                // shared definition. The word boundaries replace a whole ss but leave a name such
                // as ssd alone.
                if (SS_IS_HEIGHT.contains(name)) {
                    copy = XmlUtils.deepCopy(definition);
                    if (copy.getGdLst() != null)
                        for (CTGeomGuide gd : copy.getGdLst().getGd())
                            if (gd.getFmla() != null)
                                gd.setFmla(gd.getFmla().replaceAll("\\bss\\b", "h"));
                }
                found = GeometryReader.read(copy);
            } catch (RuntimeException e) {
                found = "the text warp " + name + "'s definition: " + e.getMessage();
            }
        // A failure is cached as well, so an unknown warp is not looked up again.
        WARPS.put(name, found);
        return found;
    }

    /** The text warps whose guide formulas read ss as h. */
    static final Set<String> SS_IS_HEIGHT = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "textDeflate", "textDeflateBottom")));

    private static Object preset(String name) {
        // A shape type's definition doesn't change, so it is read once and
        // cached, a failure as its message.
        Object found = PRESETS.get(name);
        if (found != null) return found;
        CTCustomGeometry2D definition = PresetGeometries.getInstance().get(name);
        if (definition == null)
            found = "no definition of the preset " + name;
        else
            try {
                found = GeometryReader.read(definition);
            } catch (RuntimeException e) {
                found = "the preset " + name + "'s definition: " + e.getMessage();
            }
        PRESETS.put(name, found);
        return found;
    }

    /** Leaves every adjustment at its default. */
    private static final IAdjustableShape NO_ADJUSTMENTS = name -> null;

    /**
     * Every fallback is the extent rectangle, converted from EMU to points.
     */
    private static ShapeOutlines box(long cx, long cy, String problem, String detail) {
        return ShapeOutlines.box(cx / EMU_PER_POINT, cy / EMU_PER_POINT, problem, detail);
    }

    private static ShapeOutlines evaluate(GeometryReader.Read read, IAdjustableShape adjust,
                                          long cx, long cy, String name) {
        try {
            // shape is the context at the extent itself, in EMU; the text bounds and connection
            // sites below are also evaluated in it.
            Context shape = new Context(read.geometry,
                    new Rectangle2D.Double(0, 0, cx, cy), adjust);
            // A path with its own w/h is evaluated in that coordinate space
            // and then scaled to the shape's extent; one context per space.
            Map<String, Context> shapes = new HashMap<>();
            List<ShapeOutline> outlines = new ArrayList<>();
            for (PathIf p : read.geometry) {
                // A path w or h of zero or less means the path uses the extent's own coordinates
                // on that axis.
                boolean ownW = p.getW() > 0;
                boolean ownH = p.getH() > 0;
                double w = ownW ? p.getW() : cx;
                double h = ownH ? p.getH() : cy;
                Context ctx = shape;
                if (ownW || ownH) {
                    // Paths with the same w and h share one context, keyed by the string of both;
                    // an axis the path does not set uses the extent.
                    ctx = shapes.computeIfAbsent(w + " " + h, k -> new Context(read.geometry,
                            new Rectangle2D.Double(0, 0, w, h), adjust));
                }
                // These factors map the path's space back to EMU. For example, a path 21600 wide
                // on a 914400 EMU extent gives 914400 / 21600 ≈ 42.33, so x = 21600 becomes 914400
                // EMU and then 72 pt.
                double toEmuX = ownW ? cx / w : 1;
                double toEmuY = ownH ? cy / h : 1;
                // normalise drops zero-length lines from the evaluated path before it is checked
                // and scaled.
                Path2D.Double path = normalise(p.getPath(ctx));
                // Checked in EMU, before the scaling to points.
                within(path, toEmuX, toEmuY);
                // One scale takes path units straight to points: the EMU factor divided by 12700
                // on each axis.
                path.transform(AffineTransform.getScaleInstance(
                        toEmuX / EMU_PER_POINT, toEmuY / EMU_PER_POINT));
                // The fill mode, stroke and extrusion flags come from the path definition, the
                // fill converted by GeometryReader.fill.
                outlines.add(new ShapeOutline(path, GeometryReader.fill(p.getFill()),
                        p.isStroked(), p.isExtrusionOk()));
            }
            // Without text bounds in the definition, the text rectangle is the whole extent.
            Rectangle2D.Double text = new Rectangle2D.Double(0, 0, cx / EMU_PER_POINT, cy / EMU_PER_POINT);
            if (read.geometry.getTextBounds() != null) {
                // Text bounds are evaluated in the extent's own context, so they are already EMU
                // and checked at scale 1 before their bounding box is turned into points.
                Path2D.Double b = read.geometry.getTextBounds().getPath(shape);
                within(b, 1, 1);
                Rectangle2D r = b.getBounds2D();
                text = new Rectangle2D.Double(r.getX() / EMU_PER_POINT, r.getY() / EMU_PER_POINT,
                        r.getWidth() / EMU_PER_POINT, r.getHeight() / EMU_PER_POINT);
            }
            List<ShapeOutlines.ConnectionSite> sites = new ArrayList<>();
            for (GeometryReader.Site s : read.sites) {
                // Site positions are guide values evaluated at the extent; each is checked against
                // the EMU limit before conversion, and its angle may come out as NaN.
                double x = shape.getValue(s.x);
                double y = shape.getValue(s.y);
                coordinate(x);
                coordinate(y);
                sites.add(new ShapeOutlines.ConnectionSite(
                        new Point2D.Double(x / EMU_PER_POINT, y / EMU_PER_POINT),
                        angle(shape, s.ang)));
            }
            return new ShapeOutlines(outlines, text, sites);
        } catch (GeometryReader.OverLimit e) {
            return box(cx, cy, ShapeOutlines.OVER_LIMIT, name + ": " + e.getMessage());
        } catch (RuntimeException e) {
            // A geometry that fails to evaluate falls back to its box
            // rather than failing the page.
            return box(cx, cy, ShapeOutlines.BAD_GEOMETRY, name + ": " + e);
        }
    }

    /**
     * A copy of the path without line segments that don't move the current
     * point. A close with nothing drawn since the last move or close is
     * deferred to the next move or the end of the path.
     */
    static Path2D.Double normalise(Path2D.Double path) {
        // Keeps the source's winding rule; px and py track the current point so that a line back
        // onto it can be dropped.
        Path2D.Double out = new Path2D.Double(path.getWindingRule());
        double[] c = new double[6];
        double px = 0, py = 0;
        boolean pendingClose = false;
        boolean drawnSinceMove = false;
        PathIterator it = path.getPathIterator(null);
        while (!it.isDone()) {
            int t = it.currentSegment(c);
            switch (t) {
                case PathIterator.SEG_MOVETO:
                    // A held close is emitted just before the next move, and both flags reset for
                    // the new sub-path.
                    if (pendingClose) out.closePath();
                    pendingClose = false;
                    drawnSinceMove = false;
                    out.moveTo(c[0], c[1]);
                    px = c[0];
                    py = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    // A line to the current point draws nothing.
                    if (Math.abs(c[0] - px) < 1e-6 && Math.abs(c[1] - py) < 1e-6)
                        break;
                    // Only a line that moves is copied, and only it updates the current point.
                    out.lineTo(c[0], c[1]);
                    drawnSinceMove = true;
                    px = c[0];
                    py = c[1];
                    break;
                // Curves are copied unconditionally, even when they end where they start.
                case PathIterator.SEG_QUADTO:
                    out.quadTo(c[0], c[1], c[2], c[3]);
                    drawnSinceMove = true;
                    px = c[2];
                    py = c[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    out.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                    drawnSinceMove = true;
                    px = c[4];
                    py = c[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    // A close after something drawn is copied at once; a close with nothing drawn
                    // since, such as a second close in a row, is held as pendingClose.
                    if (drawnSinceMove)
                        out.closePath();
                    else
                        pendingClose = true;
                    drawnSinceMove = false;
                    break;
            }
            it.next();
        }
        // A close still pending at the end is emitted last.
        if (pendingClose) out.closePath();
        return out;
    }

    /** A connection site's angle (60,000ths of a degree) in degrees;
     *  NaN where it is undefined or not finite. */
    private static double angle(Context shape, String ang) {
        double a;
        try {
            a = shape.getValue(ang);
        } catch (IllegalArgumentException undefined) {
            return Double.NaN;
        }
        // For example, 5400000 gives 90 degrees; an infinite value also gives NaN.
        return Double.isFinite(a) ? a / 60000d : Double.NaN;
    }

    /** Throws where a coordinate of the path, scaled to EMU, is over the
     *  limit. */
    private static void within(Path2D.Double path, double toEmuX, double toEmuY) {
        double[] c = new double[6];
        PathIterator it = path.getPathIterator(null);
        while (!it.isDone()) {
            int n;
            // n is the number of coordinates the segment fills: none for a close, two for a move
            // or line, four for a quad and six for a cubic.
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_CLOSE: n = 0; break;
                case PathIterator.SEG_QUADTO: n = 4; break;
                case PathIterator.SEG_CUBICTO: n = 6; break;
                default: n = 2; break;
            }
            for (int i = 0; i < n; i += 2) {
                // x and y are scaled to EMU separately before each is checked.
                coordinate(c[i] * toEmuX);
                coordinate(c[i + 1] * toEmuY);
            }
            it.next();
        }
    }

    /** A coordinate beyond Integer.MAX_VALUE EMU, or NaN, is over the
     *  limit. */
    private static void coordinate(double emu) {
        // The negated <= makes NaN, which fails every comparison, throw as well; the limit of
        // 2147483647 EMU is about 169093 pt.
        if (!(Math.abs(emu) <= (double) Integer.MAX_VALUE))
            throw new GeometryReader.OverLimit("a coordinate of " + emu + " EMU");
    }

}
