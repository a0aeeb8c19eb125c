/*
 * Flattens a VML group tree into leaf members whose boxes, rotations and flips are all expressed
 * in one outer coordinate space. `members` builds a top `Frame` from the caller's box and reads
 * the group's child space into it. `walk` then recurses: each nested group gets its own `Frame`,
 * placed through the parent's child space, and each drawable leaf becomes a `Member` through
 * `Frame.member` or `Frame.memberAt`. A `Frame`'s origin and scale fields stay zero until
 * `childSpace` runs, so `childSpace` must be called before anything places shapes in that frame.
 * Problem ids are gathered in one shared list, and each id is added at most once.
 */
package org.docx4j.model.shapes;

import jakarta.xml.bind.JAXBElement;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.docx4j.vml.CTGroup;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.VmlAllCoreAttributes;
import org.docx4j.vml.VmlShapeElements;

/**
 * Flatten a {@code v:group} tree into leaf shapes, each carrying its own
 * box, rotation and flips in page space.
 *
 * A group scales its member shapes: members are authored in the group's internal
 * coordinate space (its {@code coordsize}/{@code coordorigin} box), drawn into its
 * outer box (left/top/width/height). Nested groups compound both layers. We fold
 * all of that into each leaf's single frame.
 *
 * Depth is capped: an over-deep nest renders its in-limit leaves and records
 * {@code render.shape.over_limit} rather than recursing unbounded.
 */
public final class VmlGroup {

    /** Nesting depth cap ({@value}); groups nested deeper are skipped. */
    public static final int MAX_DEPTH = 16;

    // px (authored) to pt (internal) — 1 px = 0.75 pt, the renderer's scale.
    private static final double PIXEL = 0.75;

    /**
     * Only static helpers are used, so no instance is ever created.
     */
    private VmlGroup() {}

    /**
     * One leaf inside a group: the resolved leaf plus its frame in the page's pt
     * space and the accumulated rotation (degrees) and flips.
     */
    public static final class Member {

        private final VmlShapes.Resolved resolved;
        private final Rectangle2D.Double box;
        private final double rotation;
        private final boolean flipH;
        private final boolean flipV;
        /**
         * Set only for line, polyline and curve leaves; for every other kind it is null.
         */
        private final AffineTransform geometry;
        /**
         * Counts group nesting, so a leaf sitting inside one nested group has depth 2.
         */
        private final int depth;

        Member(final VmlShapes.Resolved resolved, final Rectangle2D.Double box,
               final double rotation, final boolean flipH, final boolean flipV,
               final AffineTransform geometry, final int depth) {
            this.resolved = resolved;
            this.box = box;
            this.rotation = rotation;
            this.flipH = flipH;
            this.flipV = flipV;
            this.geometry = geometry;
            this.depth = depth;
        }

        /** The resolved leaf (kind, fill, stroke, outlines). */
        public VmlShapes.Resolved getResolved() {
            return resolved;
        }

        /** The leaf's underlying element. */
        public VmlShapeElements getElement() {
            return resolved.getElement();
        }

        /** The leaf's frame in page pt (before its own rotation). */
        public Rectangle2D.Double getBox() {
            return box;
        }

        /** Accumulated rotation in degrees. */
        public double getRotation() {
            return rotation;
        }

        public boolean isFlipH() {
            return flipH;
        }

        public boolean isFlipV() {
            return flipV;
        }

        /** A copy of the transform from the outline's space into the box for line-like leaves, or null. */
        public AffineTransform getGeometry() {
            return geometry == null ? null : new AffineTransform(geometry);
        }

        /** Nesting depth (1 = a direct member of the root group). */
        public int getDepth() {
            return depth;
        }
    }

    /** The flattened members and any {@code render.*} problems recorded en route. */
    public static final class Members {

        private final List<Member> members;
        private final List<String> problems;

        Members(final List<Member> members, final List<String> problems) {
            // The lists are wrapped, not copied; `members` never touches its lists after handing
            // them over, so these read-only views stay fixed.
            this.members = Collections.unmodifiableList(members);
            this.problems = Collections.unmodifiableList(problems);
        }

        /** The flattened leaves, in document order. */
        public List<Member> getMembers() {
            return members;
        }

        /** {@code render.*} ids raised while flattening. */
        public List<String> getProblems() {
            return problems;
        }
    }

    /**
     * Flatten a group into its leaves.
     *
     * @param group the outermost {@code v:group}
     * @param w     its outer-box width, page pt
     * @param h     its outer-box height, page pt
     * @param rot   the group's own rotation, degrees
     * @param flipH the group's own horizontal flip
     * @param flipV the group's own vertical flip
     * @param root  the part root (for fill-target {@code #id} resolution)
     * @param cache the per-root shape cache
     * @return the flattened members plus any problems
     */
    public static Members members(final CTGroup group, final double w, final double h,
                                  final double rot, final boolean flipH, final boolean flipV,
                                  final Object root, final Map<Object, VmlShapes.Index> cache) {
        final List<Member> out = new ArrayList<>();
        final List<String> problems = new ArrayList<>();
        if (group != null) {
            // A NaN or infinite rotation becomes 0 so the trigonometry in `turn` cannot spread NaN
            // into every member. The top frame sits at (0,0), so member positions are relative to
            // the group's outer box.
            final Frame top = new Frame(0, 0, w, h, Double.isFinite(rot) ? rot : 0d, flipH, flipV);
            // Must run before `walk`, because `place` reads `ox`, `oy`, `sx` and `sy`; left at
            // zero, they would collapse every member onto the frame's corner.
            top.childSpace(group);
            walk(group, top, root, cache, out, problems, 1);
        }
        return new Members(out, problems);
    }

    // Recursively collect the leaves of a group, each with its accumulated frame.
    private static void walk(final CTGroup g, final Frame frame, final Object root,
                             final Map<Object, VmlShapes.Index> cache,
                             final List<Member> out, final List<String> problems,
                             final int depth) {
        // Children arrive as one mixed list; only groups and shape elements lead to output, and
        // every other element is skipped.
        for (final JAXBElement<?> j : g.getPathOrFormulasOrHandles()) {
            final Object u = j.getValue();
            if (u instanceof CTGroup) {
                // Once this depth is reached, an inner group and all of its leaves are dropped;
                // the `contains` check keeps the problem id from being repeated.
                if (depth >= MAX_DEPTH) {
                    if (!problems.contains("render.shape.over_limit")) {
                        problems.add("render.shape.over_limit");
                    }
                    continue;
                }
                final CTGroup inner = (CTGroup) u;
                final Map<String, String> p = VmlWordArt.style(inner.getStyle());
                // The inner group's box is written in the parent's child coordinates; `place`
                // turns it into outer space, and the inner frame then takes its own child space.
                final Frame f = frame.place(number(p.get("left")), number(p.get("top")),
                        number(p.get("width")), number(p.get("height")),
                        rotation(p.get("rotation")), flip(p, "x"), flip(p, "y"));
                f.childSpace(inner);
                walk(inner, f, root, cache, out, problems, depth + 1);
                continue;
            }
            // Shapetype elements, and elements lacking the core attributes, produce no member.
            if (u instanceof VmlShapeElements
                    && !(u instanceof CTShapetype)
                    && u instanceof VmlAllCoreAttributes) {
                final VmlShapes.Resolved r = VmlShapes.resolve((VmlShapeElements) u, root, cache);
                final Map<String, String> p = VmlWordArt.style(r.getStyle());
                final double rot = rotation(p.get("rotation"));
                final boolean fh = flip(p, "x");
                final boolean fv = flip(p, "y");
                switch (r.getKind()) {
                    case LINE:
                    case POLYLINE:
                    case CURVE:
                        // Map the outline from px into the frame's child space in pt
                        // and size the leaf from the resulting bounds.
                        final AffineTransform g2 = new AffineTransform();
                        // The offset is the style left/top converted through the frame's child
                        // space. Example: ox=0, sx=0.5, left=100 gives 50; the scale 0.5/0.75 then
                        // maps an outline point at 30 to 50+20=70.
                        g2.translate((number(p.get("left")) - frame.ox) * frame.sx,
                                         (number(p.get("top")) - frame.oy) * frame.sy);
                        g2.scale(frame.sx / PIXEL, frame.sy / PIXEL);
                        final Rectangle2D b = bounds(r, g2);
                        // With no outlines, or when outlining fails, the leaf still appears, as a
                        // zero-size box at the child-space point (0,0), with no geometry.
                        if (b == null) {
                            out.add(frame.member(r, 0, 0, 0, 0, rot, fh, fv, null, depth));
                            break;
                        }
                        // Geometry relative to the top-left corner of those bounds.
                        final AffineTransform local = AffineTransform.getTranslateInstance(-b.getX(), -b.getY());
                        local.concatenate(g2);
                        final Member m = frame.memberAt(r, b.getX(), b.getY(),
                                b.getWidth(), b.getHeight(), rot, fh, fv, local, depth);
                        out.add(m);
                        break;
                    default:
                        // Other kinds take their box straight from the style's
                        // left/top/width/height, read in the frame's child coordinates.
                        out.add(frame.member(r, number(p.get("left")), number(p.get("top")),
                                number(p.get("width")), number(p.get("height")), rot, fh, fv, null, depth));
                        break;
                }
            }
        }
    }

    /**
     * Returns the union of every outline path's transformed bounds. It returns null when there are
     * no outlines or when any runtime exception is thrown while building or transforming them.
     */
    private static Rectangle2D bounds(final VmlShapes.Resolved r, final AffineTransform g) {
        try {
            final ShapeOutlines o = r.outlines(0, 0);
            Rectangle2D b = null;
            for (final ShapeOutline s : o.getOutlines()) {
                final Rectangle2D sb = g.createTransformedShape(s.getPath()).getBounds2D();
                if (b == null) {
                    b = sb;
                } else {
                    b.add(sb);
                }
            }
            return b;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    // A group's outer box in page pt, its rotation and flips, and its child coordinate space.
    private static final class Frame {
        final double x;
        final double y;
        final double w;
        final double h;
        final double rotation;
        final boolean flipH;
        final boolean flipV;
        /**
         * These fields are mutable and stay zero until `childSpace` fills them in.
         */
        double ox;
        double oy;
        double sx;
        double sy;

        Frame(final double x, final double y, final double w, final double h,
              final double rotation, final boolean flipH, final boolean flipV) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.rotation = rotation;
            this.flipH = flipH;
            this.flipV = flipV;
        }

        void childSpace(final CTGroup g) {
            final double[] origin = pair(g.getCoordorigin(), 0, 0);
            final double[] size = pair(g.getCoordsize(), 1000, 1000);
            ox = origin[0];
            oy = origin[1];
            // Scale is the outer size divided by the coordinate size, and a non-positive size
            // falls back to 1000. Example: w=200 with coordsize "400,800" gives sx=0.5; with h=200
            // it gives sy=0.25.
            sx = w / (size[0] > 0 ? size[0] : 1000);
            sy = h / (size[1] > 0 ? size[1] : 1000);
        }

        AffineTransform turn() {
            final AffineTransform t = new AffineTransform();
            // A rotation that is a whole multiple of 360 with no flips leaves the identity.
            // Otherwise each point is rotated about the box centre and then mirrored about that
            // same centre.
            if (rotation % 360d != 0 || flipH || flipV) {
                final double cx = x + w / 2;
                final double cy = y + h / 2;
                t.translate(cx, cy);
                t.scale(flipH ? -1 : 1, flipV ? -1 : 1);
                t.rotate(Math.toRadians(rotation));
                t.translate(-cx, -cy);
            }
            return t;
        }

        Frame place(final double left, final double top, final double width, final double height,
                    final double rot, final boolean fh, final boolean fv) {
            // Maps child coordinates into outer space. Example: x=10, ox=100, sx=0.5, left=300
            // gives 10+(300-100)*0.5=110; width and height are only scaled.
            return at(x + (left - ox) * sx, y + (top - oy) * sy, width * sx, height * sy, rot, fh, fv);
        }

        Frame at(final double bx, final double by, final double bw, final double bh,
                 final double rot, final boolean fh, final boolean fv) {
            // Only the box centre passes through the container's rotation and flips; the box keeps
            // its unrotated size, and the turn is carried in the rotation and flip fields.
            final Point2D c = turn().transform(new Point2D.Double(bx + bw / 2, by + bh / 2), null);
            // A shape with exactly one own flip rotates opposite to its container.
            final double r = (fh != fv) ? rot - rotation : rot + rotation;
            // Flips combine by XOR, so a flip at two levels cancels out.
            return new Frame(c.getX() - bw / 2, c.getY() - bh / 2, bw, bh, r, flipH != fh, flipV != fv);
        }

        Member member(final VmlShapes.Resolved r, final double left, final double top,
                      final double width, final double height, final double rot,
                      final boolean fh, final boolean fv, final AffineTransform geometry, final int depth) {
            final Frame f = place(left, top, width, height, rot, fh, fv);
            return new Member(r, new Rectangle2D.Double(f.x, f.y, f.w, f.h), f.rotation, f.flipH, f.flipV, geometry, depth);
        }

        Member memberAt(final VmlShapes.Resolved r, final double bx, final double by,
                        final double bw, final double bh, final double rot,
                        final boolean fh, final boolean fv, final AffineTransform geometry, final int depth) {
            // Unlike `member`, the offsets are already in pt relative to this frame's box, so only
            // x and y are added, with no child-space origin or scale.
            final Frame f = at(x + bx, y + by, bw, bh, rot, fh, fv);
            return new Member(r, new Rectangle2D.Double(f.x, f.y, f.w, f.h), f.rotation, f.flipH, f.flipV, geometry, depth);
        }
    }

    /**
     * Null text, unparseable text and non-finite results all yield 0. Text that is not a plain
     * number is passed to `VmlShapes.length` with a default of 0.
     */
    static double number(final String v) {
        if (v == null) {
            return 0;
        }
        try {
            final double d = Double.parseDouble(v.trim());
            return Double.isFinite(d) ? d : 0;
        } catch (final NumberFormatException e) {
            final double d = VmlShapes.length(v, 0);
            return Double.isFinite(d) ? d : 0;
        }
    }

    /**
     * Reads the first two comma-separated numbers; each part that is missing, blank, unparseable
     * or non-finite keeps its default. Example: ",500" with defaults 0,0 gives {0,500}, and the -1
     * limit keeps blank trailing parts as blank entries.
     */
    private static double[] pair(final String s, final double a, final double b) {
        final double[] out = {a, b};
        if (s == null) {
            return out;
        }
        final String[] p = s.split(",", -1);
        for (int i = 0; i < 2 && i < p.length; i++) {
            try {
                if (!p[i].trim().isEmpty()) {
                    final double d = Double.parseDouble(p[i].trim());
                    if (Double.isFinite(d)) {
                        out[i] = d;
                    }
                }
            } catch (final NumberFormatException ignored) {
                // keep default
            }
        }
        return out;
    }

    /** A rotation in degrees, raw (no reduction into +/-360); accepts the {@code fd} suffix (1/65536 degree). */
    public static double rotation(final String v) {
        if (v == null || v.trim().isEmpty()) {
            return 0;
        }
        final String t = v.trim().toLowerCase(Locale.ROOT);
        try {
            // The suffix is checked after lowercasing, so "FD" works too. Example: "5898240fd"
            // gives 5898240/65536 = 90, and "45" gives 45.
            final double d = t.endsWith("fd")
                    ? Double.parseDouble(t.substring(0, t.length() - 2)) / 65536.0
                    : Double.parseDouble(t);
            return Double.isFinite(d) ? d : 0;
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    private static boolean flip(final Map<String, String> p, final String axis) {
        final String f = p.get("flip");
        // Matches on a substring, case-insensitive, so "x", "xy" and "y x" set both axes that
        // appear in them.
        return f != null && f.toLowerCase(Locale.ROOT).contains(axis);
    }
}
