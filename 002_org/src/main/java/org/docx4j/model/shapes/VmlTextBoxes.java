/*
 * Works out the four insets, in points, between a VML shape's edge and the text of its text box,
 * ordered left, top, right, bottom. insets chains the steps: it starts from the textbox's inset
 * attribute or the defaults, then withStroke adds half the width from strokePt to each side. Last,
 * textInsets measures the shape's geometry at the remaining box size and adds the gap to its text
 * rectangle. textBox finds the text box element that supplies both the inset and the content.
 */
package org.docx4j.model.shapes;

import jakarta.xml.bind.JAXBElement;

import java.awt.geom.Rectangle2D;

import org.docx4j.vml.CTTextbox;
import org.docx4j.vml.STTrueFalse;
import org.docx4j.vml.VmlAllShapeAttributes;
import org.docx4j.vml.VmlShapeElements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The insets a renderer sets a VML text box's text in.
 */
public final class VmlTextBoxes {

  private static final Logger log = LoggerFactory.getLogger(VmlTextBoxes.class);

  /** Word's default text box insets: 0.1" left and right, 0.05" top and bottom. */
  private static final double[] DEFAULT_INSET = {7.2, 3.6, 7.2, 3.6};

  private VmlTextBoxes() {
  }

  /** A fresh copy of Word's default insets. */
  public static double[] defaultInset() {
    // Cloned so a caller can change the result without touching the shared defaults.
    return DEFAULT_INSET.clone();
  }

  /**
   * Parses an {@code inset} of "left,top,right,bottom"; a missing or malformed side keeps the
   * default. Null when no inset is given.
   */
  public static double[] inset(String inset) {
    if (inset == null || inset.trim().length() == 0) {
      return null;
    }
    // An empty part keeps its side's default, so ",,,2pt" changes only the bottom, to 2 pt; the -1
    // limit keeps trailing empty parts in the array.
    String[] parts = inset.split(",", -1);
    double[] result = defaultInset();
    // Only the first four parts are read.
    for (int i = 0; i < 4 && i < parts.length; i++) {
      String v = parts[i].trim();
      if (v.length() > 0) {
        result[i] = measure(v, result[i]);
      }
    }
    return result;
  }

  /** VML lengths carry their own unit, and a bare number is points. */
  private static double measure(String v, double fallback) {
    try {
      // Suffixes match case-sensitively, so "2PT" falls through to a plain parse, fails, and
      // returns the fallback.
      if (v.endsWith("pt")) {
        return Double.parseDouble(v.substring(0, v.length() - 2));
      } else if (v.endsWith("in")) {
        return Double.parseDouble(v.substring(0, v.length() - 2)) * 72.0;
      } else if (v.endsWith("mm")) {
        return Double.parseDouble(v.substring(0, v.length() - 2)) * 72.0 / 25.4;
      } else if (v.endsWith("cm")) {
        // A centimetre is ten millimetres, so it is 720/25.4 points; 1cm is about 28.35 pt.
        return Double.parseDouble(v.substring(0, v.length() - 2)) * 720.0 / 25.4;
      } else if (v.endsWith("pc")) {
        return Double.parseDouble(v.substring(0, v.length() - 2)) * 12.0;
      } else if (v.endsWith("px")) {
        // A pixel is taken as 0.75 pt, the 96-per-inch CSS pixel.
        return Double.parseDouble(v.substring(0, v.length() - 2)) * 0.75;
      } else {
        return Double.parseDouble(v);
      }
    } catch (NumberFormatException x) {
      log.debug("Not a length: " + v); // Not a length, ignore, return default
      return fallback;
    }
  }

  /**
   * Adds half the stroke's width to every side; an unstroked shape keeps the inset as it stands.
   */
  public static double[] withStroke(double[] inset, double strokePt) {
    // A zero or negative stroke returns the very array given, which may be null.
    if (strokePt <= 0) {
      return inset;
    }
    // A null inset starts from the defaults, and the copy leaves both the caller's array and
    // DEFAULT_INSET untouched; a 1 pt stroke turns the defaults into 7.7, 4.1, 7.7, 4.1.
    double[] in = (inset == null ? DEFAULT_INSET : inset).clone();
    for (int i = 0; i < in.length; i++) {
      in[i] += strokePt / 2.0;
    }
    return in;
  }

  /**
   * The width of a shape's stroke, in points: zero when it is not drawn, 0.75 when none is set.
   */
  public static double strokePt(VmlShapeElements shape) {
    // Elements without the shape attributes get the 0.75 pt default.
    if (!(shape instanceof VmlAllShapeAttributes)) {
      return 0.75;
    }
    VmlAllShapeAttributes a = (VmlAllShapeAttributes) shape;
    STTrueFalse stroked = a.getStroked();
    // Only an explicit false turns the stroke off; any other value, or none at all, counts as
    // stroked.
    if (stroked != null && (stroked.equals(STTrueFalse.F) || stroked.equals(STTrueFalse.FALSE))) {
      return 0;
    }
    return VmlShapes.strokeWeight(a.getStrokeweight(), 0.75);
  }

  /**
   * The insets grown by the gap between the box inside them and the text rectangle of the
   * shape's geometry at that size. The insets are returned as given when there is no such
   * rectangle, when the box is empty, or when the geometry can't be measured.
   */
  public static double[] textInsets(VmlShapes.Resolved r, double[] in,
      double w, double h) {
    if (r == null || in == null) {
      return in;
    }
    // The box left inside the current insets; the geometry is measured at this size, not at the
    // shape's full size.
    double iw = w - in[0] - in[2];
    double ih = h - in[1] - in[3];
    // The negated comparisons also send a NaN size back unchanged.
    if (!(iw > 0) || !(ih > 0)) {
      return in;
    }
    double[] out;
    boolean any;
    try {
      ShapeOutlines o = r.outlines(iw, ih);
      if (o.getProblem() != null || o.getTextRectangle() == null) {
        return in;
      }
      // The gap from each side of the text rectangle to the matching side of the box.
      Rectangle2D text = o.getTextRectangle();
      // For example, a text rectangle spanning 10..90 of a 100 pt wide box gives a gap of 10 on
      // the left and 10 on the right.
      double[] add = new double[] {
          text.getMinX(), text.getMinY(),
          iw - text.getMaxX(), ih - text.getMaxY()
      };
      out = in.clone();
      any = false;
      for (int i = 0; i < 4; i++) {
        // Each gap is clamped at 0 and at the box's width (left and right) or height (top and
        // bottom), so a rectangle reaching outside the box can't shrink the insets.
        double a = Math.max(0, Math.min(add[i], i % 2 == 0 ? iw : ih));
        // Gaps of 1e-6 pt or less count as none, so a text rectangle that fills the box returns
        // the original array.
        if (a > 1e-6) {
          any = true;
        }
        out[i] += a;
      }
    } catch (RuntimeException x) {
      // Any runtime failure while measuring leaves the insets as given.
      return in;
    }
    return any ? out : in;
  }

  /**
   * A shape's text insets: its own or the default, with its stroke and its geometry's text
   * rectangle.
   */
  public static double[] insets(VmlShapeElements e, CTTextbox box, VmlShapes.Resolved r,
      double w, double h) {
    // inset gives null when there is no box or no inset; withStroke then starts from the defaults
    // only for a stroked shape, and an unstroked shape falls back to defaultInset below.
    double[] in = withStroke(inset(box == null ? null : box.getInset()), strokePt(e));
    return textInsets(r, in == null ? defaultInset() : in, w, h);
  }

  /**
   * The shape's text box, if it draws text; a text box with no content draws none either.
   */
  public static CTTextbox textBox(VmlShapeElements e) {
    if (e == null || e.getEGShapeElements() == null) {
      return null;
    }
    for (JAXBElement<?> j : e.getEGShapeElements()) {
      // Only the first CTTextbox among the shape elements is considered; if it has no txbxContent,
      // the search ends with null instead of looking further.
      if (j.getValue() instanceof CTTextbox) {
        CTTextbox t = (CTTextbox) j.getValue();
        return t.getTxbxContent() == null ? null : t;
      }
    }
    return null;
  }

}
