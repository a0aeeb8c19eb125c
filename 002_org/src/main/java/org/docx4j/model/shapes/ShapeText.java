/*
 * Answers what a renderer needs about a wordprocessing shape's text body, read from its DrawingML
 * properties. preset and hasText decide whether text is drawn at all. bodyInsets, withLine and
 * textInsets each work on an array of insets in points and can be chained, each taking the
 * previous array and treating null as DEFAULT_INSETS where it changes anything. textInsets also
 * uses the text rectangle that ShapeGeometry evaluated. textBoxes and anchor find the text boxes
 * and their vertical anchor.
 */
package org.docx4j.model.shapes;

import jakarta.xml.bind.JAXBElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingCanvas.CTWordprocessingCanvas;
import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingGroup.CTWordprocessingGroup;
import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTWordprocessingShape;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTShapeStyle;
import org.docx4j.dml.CTTextBodyProperties;

/**
 * The text bodies of shapes: which preset shape types carry no text, what
 * space their text is given, and which shapes are text boxes.
 */
public final class ShapeText {

    private ShapeText() {}

    /** Preset shape types whose text is not drawn. */
    public static final Set<String> NO_TEXT = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("line", "lineInv",
                    "straightConnector1", "bentConnector2", "bentConnector3", "bentConnector4",
                    "bentConnector5", "curvedConnector2", "curvedConnector3", "curvedConnector4",
                    "curvedConnector5", "chartPlus", "chartStar", "chartX")));

    /** Default DrawingML text insets, points: 0.1", 0.05", 0.1", 0.05". */
    public static final double[] DEFAULT_INSETS = {7.2, 3.6, 7.2, 3.6};

    /** The preset name, or null for a custom geometry or none. */
    public static String preset(CTWordprocessingShape wsp) {
        // Every link of the chain is checked, so a missing spPr, prstGeom or prst gives null
        // rather than an exception.
        if (wsp != null && wsp.getSpPr() != null
                && wsp.getSpPr().getPrstGeom() != null
                && wsp.getSpPr().getPrstGeom().getPrst() != null)
            return wsp.getSpPr().getPrstGeom().getPrst().value();
        return null;
    }

    /** A text box with content, on a shape type whose text is drawn. */
    public static boolean hasText(CTWordprocessingShape wsp) {
        // A custom geometry's null preset is not in NO_TEXT, so such a shape counts as having
        // text.
        return wsp != null && wsp.getTxbx() != null && wsp.getTxbx().getTxbxContent() != null
                && !NO_TEXT.contains(preset(wsp));
    }

    /**
     * The insets the text body gives, in points, each unset side at the
     * DrawingML default. Null when no inset is set at all.
     */
    public static double[] bodyInsets(CTWordprocessingShape wsp) {
        if (wsp == null || wsp.getBodyPr() == null) return null;
        CTTextBodyProperties b = wsp.getBodyPr();
        // All four unset gives null, which withLine and textInsets treat as DEFAULT_INSETS.
        if (b.getLIns() == null && b.getTIns() == null
                && b.getRIns() == null && b.getBIns() == null) return null;
        // EMU to points; for example, a left inset of 91440 EMU gives 7.2.
        return new double[] {
                b.getLIns() == null ? 7.2 : b.getLIns().intValue() / 12700d,
                b.getTIns() == null ? 3.6 : b.getTIns().intValue() / 12700d,
                b.getRIns() == null ? 7.2 : b.getRIns().intValue() / 12700d,
                b.getBIns() == null ? 3.6 : b.getBIns().intValue() / 12700d};
    }

    /**
     * The width of the shape's outline, in points: the spPr's a:ln, or
     * failing that 0.75 where the style's lnRef gives a line. Zero where
     * there is no stroke.
     */
    public static double linePt(CTWordprocessingShape wsp) {
        if (wsp == null) {
            return 0;
        }
        CTLineProperties ln = wsp.getSpPr() == null
                ? null : wsp.getSpPr().getLn();
        if (ln == null) {
            // Without spPr/a:ln the style's a:lnRef decides the line.
            CTShapeStyle style = wsp.getStyle();
            // An lnRef with idx above zero yields the 0.75 pt default; idx 0, or no style, gives
            // no line.
            return style != null && style.getLnRef() != null
                    && style.getLnRef().getIdx() > 0L ? 0.75 : 0;
        }
        // noFill wins over any width that is given.
        if (ln.getNoFill() != null) {
            return 0;
        }
        // No w means 0.75 pt; otherwise w is in EMU, so 19050 gives 1.5 pt.
        return ln.getW() == null ? 0.75 : ln.getW().intValue() / 12700d;
    }

    /** The insets, or the defaults where there are none, with half the
     *  outline's width added to each side. */
    public static double[] withLine(double[] insets, double linePt) {
        // With no line, the array comes back as passed, null included.
        if (linePt <= 0) return insets;
        // Cloned so that neither DEFAULT_INSETS nor the caller's array changes; a 1.5 pt line
        // turns the default left 7.2 into 7.95.
        final double[] in = (insets == null ? DEFAULT_INSETS : insets).clone();
        for (int i = 0; i < in.length; i++) in[i] += linePt / 2;
        return in;
    }

    /**
     * The insets pushed further in by as much as the geometry's text
     * rectangle sits inside the w by h box; the insets unchanged where it
     * doesn't.
     */
    public static double[] textInsets(double[] insets,
            ShapeOutlines outlines, CTWordprocessingShape wsp, double w, double h) {
        // Needs an xfrm on the shape; otherwise the insets come back untouched.
        if (outlines == null || wsp == null || wsp.getSpPr() == null
                || wsp.getSpPr().getXfrm() == null) {
            return insets;
        }
        Rectangle2D r = outlines.getTextRectangle();
        if (r == null) {
            return insets;
        }
        final double[] in = insets == null ? DEFAULT_INSETS.clone() : insets.clone();
        // The gaps between the w by h box and the text rectangle, in the order left, top, right,
        // bottom. For example, a rectangle from x 10 to 90 with w 100 adds 10 on the left and 10
        // on the right.
        double[] add = {r.getMinX(), r.getMinY(),
                w - r.getMaxX(), h - r.getMaxY()};
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            // A rectangle reaching past the box gives a negative gap, which is clamped to zero.
            double a = Math.max(0, add[i]);
            if (a > 1e-6) any = true;
            in[i] += a;
        }
        // When no side grew by more than 1e-6, the original array, possibly null, is returned
        // rather than the defaulted copy.
        return any ? in : insets;
    }

    /**
     * The text boxes in a shape, group or canvas, groups searched
     * recursively.
     */
    public static List<CTWordprocessingShape> textBoxes(Object graphic) {
        List<CTWordprocessingShape> out = new ArrayList<CTWordprocessingShape>();
        // A single shape is returned whenever it has txbxContent, whatever its preset, unlike
        // hasText.
        if (graphic instanceof CTWordprocessingShape) {
            CTWordprocessingShape wsp = (CTWordprocessingShape) graphic;
            if (wsp.getTxbx() != null && wsp.getTxbx().getTxbxContent() != null) {
                out.add(wsp);
            }
            return out;
        }
        List<Object> children;
        if (graphic instanceof CTWordprocessingGroup) {
            children = ((CTWordprocessingGroup) graphic).getWspOrGrpSpOrGraphicFrame();
        } else if (graphic instanceof CTWordprocessingCanvas) {
            children = ((CTWordprocessingCanvas) graphic).getWspOrPicOrContentPart();
        } else {
            return out;
        }
        for (Object o : children) {
            // Children may be wrapped in JAXBElement; only shapes and groups are followed, so a
            // canvas inside a group is not searched.
            Object c = o instanceof JAXBElement
                    ? ((JAXBElement<?>) o).getValue() : o;
            if (c instanceof CTWordprocessingShape
                    || c instanceof CTWordprocessingGroup) {
                out.addAll(textBoxes(c));
            }
        }
        return out;
    }

    /**
     * The vertical anchor: ctr or b as given, t for any other value; null
     * where unstated.
     */
    public static String anchor(CTWordprocessingShape wsp) {
        if (wsp == null || wsp.getBodyPr() == null
                || wsp.getBodyPr().getAnchor() == null) return null;
        String a = wsp.getBodyPr().getAnchor().value();
        // Any other anchor value, t itself included, maps to t.
        return "ctr".equals(a) || "b".equals(a) ? a : "t";
    }


}
