/*
 * Carries the result of evaluating one shape's geometry: the outlines in points, the text
 * rectangle, the connection sites and, for a fallback, a problem code with a detail. ShapeGeometry
 * builds it through the three-argument constructor on success, which leaves problem and detail
 * null. On failure it goes through box, which draws the extent as one stroked rectangle. none
 * reports a problem with nothing to draw at all.
 */
package org.docx4j.model.shapes;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import org.docx4j.dml.STPathFillMode;

/**
 * A shape's geometry, evaluated: the outlines to draw, the rectangle the
 * shape's text sits in, the sites a connector can attach at, and, when the
 * geometry could not be read, the reason.
 */
public final class ShapeOutlines {

    /** The reasons a shape's geometry could not be drawn. */
    public static final String UNKNOWN_PRESET = "render.shape.unknown_preset";
    /**
     * Set when reading or evaluating the geometry threw.
     */
    public static final String BAD_GEOMETRY = "render.shape.bad_geometry";
    /**
     * Set when a coordinate went past Integer.MAX_VALUE EMU, or GeometryReader raised OverLimit.
     */
    public static final String OVER_LIMIT = "render.shape.over_limit";
    /** No VML shape geometry was read. */
    public static final String VML_NO_GEOMETRY = "render.shape.vml_no_geometry";

    /** A point at which a connector can attach to the shape. */
    public static final class ConnectionSite {
        private final Point2D.Double position;
        private final double angle;

        ConnectionSite(Point2D.Double position, double angle) {
            this.position = position;
            this.angle = angle;
        }

        /** In points, in the shape's own frame. */
        public Point2D.Double getPosition() {
            return position;
        }

        /** In degrees, or NaN where the shape cannot say. */
        public double getAngle() {
            return angle;
        }
    }

    private final List<ShapeOutline> outlines;
    private final Rectangle2D.Double textRectangle;
    private final List<ConnectionSite> connectionSites;
    private final String problem;
    private final String detail;

    ShapeOutlines(List<ShapeOutline> outlines, Rectangle2D.Double textRectangle,
                  List<ConnectionSite> connectionSites) {
        this(outlines, textRectangle, connectionSites, null, null);
    }

    private ShapeOutlines(List<ShapeOutline> outlines, Rectangle2D.Double textRectangle,
                          List<ConnectionSite> connectionSites, String problem, String detail) {
        // Collections.unmodifiableList wraps rather than copies, so callers get read-only lists,
        // but a later change to the list that was passed in would show through.
        this.outlines = Collections.unmodifiableList(outlines);
        this.textRectangle = textRectangle;
        this.connectionSites = Collections.unmodifiableList(connectionSites);
        this.problem = problem;
        this.detail = detail;
    }

    /** The shape as a plain box, with the reason its geometry was not drawn. */
    static ShapeOutlines box(double widthPt, double heightPt, String problem, String detail) {
        // The box path starts at the origin and is filled with NORM, stroked and open to
        // extrusion. The text rectangle is the same box, and there are no connection sites.
        Path2D.Double box = new Path2D.Double(
                new Rectangle2D.Double(0, 0, widthPt, heightPt));
        return new ShapeOutlines(Collections.singletonList(new ShapeOutline(
                box, STPathFillMode.NORM, true, true)),
                new Rectangle2D.Double(0, 0, widthPt, heightPt),
                Collections.emptyList(), problem, detail);
    }

    /** No outline at all, with the problem and detail still reported. */
    static ShapeOutlines none(String problem, String detail) {
        // Outlines and sites are both empty, and the text rectangle is a zero-size one at the
        // origin.
        return new ShapeOutlines(Collections.emptyList(), new Rectangle2D.Double(),
                Collections.emptyList(), problem, detail);
    }

    /** In the shape's own frame, origin at the top-left, y downward. */
    public List<ShapeOutline> getOutlines() {
        return outlines;
    }

    public Rectangle2D.Double getTextRectangle() {
        return textRectangle;
    }

    public List<ConnectionSite> getConnectionSites() {
        return connectionSites;
    }

    /** Why the shape's geometry could not be drawn, or null where it is
     *  drawn from its geometry. One of the constants above. */
    public String getProblem() {
        return problem;
    }

    /**
     * Free text on what failed, such as the preset name and the exception's message; null whenever
     * problem is null.
     */
    public String getDetail() {
        return detail;
    }
}
