/*
 * Holds one evaluated sub-path with the fill mode, stroke and extrusion flags it was drawn with;
 * ShapeGeometry and ShapeOutlines build it, and the getters hand back the stored path itself, not
 * a copy.
 */
package org.docx4j.model.shapes;

import java.awt.geom.Path2D;

import org.docx4j.dml.STPathFillMode;

/** One sub-path of a shape, in points within the shape's box. */
public final class ShapeOutline {
    private final Path2D.Double path;
    private final STPathFillMode fill;
    private final boolean stroked;
    private final boolean extrusionOk;

    ShapeOutline(Path2D.Double path, STPathFillMode fill, boolean stroked, boolean extrusionOk) {
        this.path = path;
        this.fill = fill;
        this.stroked = stroked;
        this.extrusionOk = extrusionOk;
    }

    public Path2D.Double getPath() {
        return path;
    }

    public STPathFillMode getFill() {
        return fill;
    }

    public boolean isStroked() {
        return stroked;
    }

    public boolean isExtrusionOk() {
        return extrusionOk;
    }
}
