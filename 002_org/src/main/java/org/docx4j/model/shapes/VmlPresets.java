/*
 * Builds the geometry definitions for VML's predefined shape elements (rectangles, images, ovals,
 * rounded rectangles, arcs, lines, polylines and curves) from a resolved shape. definition starts
 * every shape on a 21600-unit coordsize with the shape's fill and stroke. It then chooses a fixed
 * path, a path driven by formulas, or a path of absolute EMU coordinates built from the element's
 * point attributes. Point lists pass through points, which bounds their size and each coordinate,
 * and through emu, which turns points into rounded EMUs. An OverLimit or Bad thrown while reading
 * points or angles becomes a problem on the returned definition instead of escaping.
 */
package org.docx4j.model.shapes;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

import org.docx4j.vml.CTArc;
import org.docx4j.vml.CTCurve;
import org.docx4j.vml.CTLine;
import org.docx4j.vml.CTPolyLine;
import org.docx4j.vml.CTRoundRect;

/**
 * The built-in geometries of VML's predefined shape elements, as {@link VmlGeometry} definitions.
 */
final class VmlPresets {

  /** EMUs per point. */
  private static final double EMU = 12700.0;

  /** The largest a point's coordinate can be, in points, so that it stays within an int once in EMUs. */
  static final double MAX_OFFSET_PT = 169093.2005511811;

  /** The most points a point list may have. */
  static final int MAX_POINTS = 8192;

  /**
   * A closed path around the whole 21600-unit square, shared by rectangles and images.
   */
  private static final String BOX = "m0,0l21600,0,21600,21600,0,21600xe";

  /**
   * Four quarter-ellipse segments through the midpoints of the square's sides, closing into the
   * inscribed ellipse.
   */
  private static final String ELLIPSE = "m10800,0qx21600,10800,10800,21600,0,10800,10800,0xe";

  private static final String ELLIPSE_TEXT = "3163,3163,18437,18437";

  private static final String ROUNDED =
      "m@4,0l@6,0qx21600,@5l21600,@7qy@6,21600l@4,21600qx0,@7l0,@5qy@4,0xe";

  private VmlPresets() {
  }

  /**
   * Definition for a shape whose geometry is built in; or, when the points themselves are bad,
   * a definition carrying the problem.
   */
  static VmlGeometry.Definition definition(VmlShapes.Resolved r) {
    // Every definition starts on the 21600 square with the shape's fill, stroke and stroke weight;
    // the absolute cases later clear that coordsize.
    VmlGeometry.Definition d = new VmlGeometry.Definition().coordsize("21600,21600")
        .paint(r.isFilled(), r.isStroked(), r.strokeWeightPt());
    Object e = r.getElement();
    try {
      switch (r.getKind()) {
        case RECT:
        case IMAGE:
          return d.path(BOX);
        case OVAL:
          return d.path(ELLIPSE).textboxrect(ELLIPSE_TEXT);
        case ROUNDRECT:
          return roundrect(d, ((CTRoundRect) e).getArcsize());
        case ARC:
          return arc(d, (CTArc) e);
        case LINE: {
          CTLine l = (CTLine) e;
          // A missing from or to reads as 0,0, so the line always yields four coordinates.
          double[] p = points(pair(l.getFrom()) + "," + pair(l.getTo()));
          // The nf prefix leaves the path unfilled, since a line encloses no area.
          return absolute(d, "nfm" + emu(p[0]) + "," + emu(p[1])
              + "l" + emu(p[2]) + "," + emu(p[3]) + "e");
        }
        case POLYLINE: {
          double[] p = points(((CTPolyLine) e).getPoints());
          // With fewer than two points there is nothing to connect, so the definition gets a null
          // path.
          if (p.length < 4) {
            return d.path(null);
          }
          StringBuilder s = new StringBuilder("m").append(emu(p[0])).append(',').append(emu(p[1]))
              .append('l');
          // The first point is the move and the rest follow a single l command, separated by
          // commas; points always returns an even count, so i + 1 stays in range. For example,
          // "0,0 10,0 10,10" becomes m0,0l127000,0,127000,127000e.
          for (int i = 2; i + 1 < p.length; i += 2) {
            if (i > 2) {
              s.append(',');
            }
            s.append(emu(p[i])).append(',').append(emu(p[i + 1]));
          }
          return absolute(d, s.append('e').toString());
        }
        case CURVE: {
          CTCurve c = (CTCurve) e;
          // From, the two controls and to each default to 0,0, giving the move point and the six
          // coordinates of one c segment.
          double[] p = points(pair(c.getFrom()) + "," + pair(c.getControl1()) + ","
              + pair(c.getControl2()) + "," + pair(c.getTo()));
          StringBuilder s = new StringBuilder("m").append(emu(p[0])).append(',').append(emu(p[1]))
              .append('c');
          for (int i = 2; i < 8; i++) {
            s.append(i > 2 ? "," : "").append(emu(p[i]));
          }
          return absolute(d, s.append('e').toString());
        }
        default:
          return d.path(null);
      }
    } catch (VmlGeometry.OverLimit x) {
      return d.problem("render.shape.over_limit",
          "a VML " + r.getKind().name().toLowerCase(Locale.ROOT) + ": " + x.getMessage());
    } catch (VmlGeometry.Bad x) {
      return d.problem("render.shape.bad_geometry",
          "a VML " + r.getKind().name().toLowerCase(Locale.ROOT) + ": " + x.getMessage());
    }
  }

  /** Points already in EMUs, with no coordsize to scale them. */
  private static VmlGeometry.Definition absolute(VmlGeometry.Definition d, String path) {
    // Clears the 21600 coordsize set in definition and sets a unit of 1/12700, the inverse of the
    // factor emu multiplies by.
    return d.coordsize(null).units(1.0 / EMU).path(path);
  }

  /**
   * Reads arcsize as a fraction of the shorter side, in three forms: a trailing f is 16.16 fixed
   * point, a trailing % is a percentage, and anything else is a plain fraction; "50%" and "32768f"
   * both give 0.5.
   */
  private static VmlGeometry.Definition roundrect(VmlGeometry.Definition d, String arcsize) {
    // VML's default arcsize is 20%.
    double a = 0.2;
    if (arcsize != null && !arcsize.trim().isEmpty()) {
      String t = arcsize.trim().toLowerCase(Locale.ROOT);
      try {
        if (t.endsWith("f")) {
          a = Double.parseDouble(t.substring(0, t.length() - 1)) / 65536;
        } else if (t.endsWith("%")) {
          a = Double.parseDouble(t.substring(0, t.length() - 1)) / 100;
        } else {
          a = Double.parseDouble(t);
        }
      } catch (NumberFormatException x) {
        a = 0.2; // VML reads its default for what it cannot read
      }
    }
    // A negative or non-numeric arcsize means no rounding.
    if (!(a > 0)) {
      a = 0;
    }
    // Clamped to one, as a 16.16 fixed-point fraction.
    long fixed = Math.round(Math.min(a, 1) * 65536);
    // The prod a b c formulas give a*b/c. @0 is the shorter side in EMUs and @1 is that side times
    // the fraction; @3 caps the result at half the shorter side (@2), and @4 and @5 rescale it to
    // 21600 across the width and the height. For example, a 100×50 pt shape at 20% gets a 10 pt
    // corner, so @4 = 2160 and @5 = 4320.
    return d.path(ROUNDED)
        .formulas(Arrays.asList(
            "min emuWidth emuHeight", "prod @0 " + fixed + " 65536", "prod @0 1 2", "min @1 @2",
            "prod @3 21600 emuWidth", "prod @3 21600 emuHeight", "sum 21600 0 @4", "sum 21600 0 @5",
            "prod @4 2929 10000", "prod @5 2929 10000", "sum 21600 0 @8", "sum 21600 0 @9"))
        // The text box sits inside the rounded corners.
        .textboxrect("@8,@9,@10,@11");
  }

  /** An elliptical arc from the start angle to the end angle, as a VML {@code ae}. */
  private static VmlGeometry.Definition arc(VmlGeometry.Definition d, CTArc a) {
    // Start defaults to 0 degrees and end to 90 when absent.
    double s = angle(a.getStartAngle(), 0);
    double e = angle(a.getEndAngle(), 90);
    // VML measures the arc's angles clockwise from the top.
    double start = (90 - s) % 360;
    // Java's % keeps the sign, so this second step brings start into 0..360; s = 180 gives -90 and
    // then 270.
    start = (start + 360) % 360;
    // The sweep is the negated difference, so it runs clockwise, clamped to one full turn either
    // way; 0 to 90 gives a start of 90 and a sweep of -90.
    double sweep = Math.max(-360, Math.min(360, -(e - s)));
    // Both angles are written as 16.16 fixed-point degrees, on an ellipse centred in the 21600
    // square with radii of 10800.
    return d.path("ae10800,10800,10800,10800,"
        + Math.round(start * 65536) + "," + Math.round(sweep * 65536) + "e");
  }

  private static double angle(BigDecimal v, double dflt) {
    if (v == null) {
      return dflt;
    }
    // A magnitude past Integer.MAX_VALUE is refused as over the limit; anything smaller passes
    // through as its double value.
    if (v.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
      throw new VmlGeometry.OverLimit("an angle of " + v);
    }
    return v.doubleValue();
  }

  /** An absent or blank pair reads as the zero pair. */
  private static String pair(String s) {
    return s == null || s.trim().isEmpty() ? "0,0" : s;
  }

  /**
   * Parses a list of coordinates into points, bounding the list's length, the number of points
   * and each coordinate.
   */
  private static double[] points(String list) {
    if (list == null) {
      return new double[0];
    }
    // A list over 1 << 20 characters is refused before any splitting.
    if (list.length() > 1 << 20) {
      throw new VmlGeometry.OverLimit("points of " + list.length() + " characters");
    }
    // Commas and whitespace both separate, so "1,2 3,4" and "1 2 3 4" read the same.
    String[] t = list.trim().split("[\\s,]+");
    // The count is in pairs, so up to 16385 tokens pass: 8192 pairs plus one dangling coordinate.
    if (t.length / 2 > MAX_POINTS) {
      throw new VmlGeometry.OverLimit((t.length / 2) + " points");
    }
    // A dangling coordinate is dropped.
    double[] out = new double[t.length - t.length % 2];
    for (int i = 0; i < out.length; i++) {
      // NaN as the fallback marks a coordinate that VmlShapes.length can't read.
      double v = VmlShapes.length(t[i], Double.NaN);
      if (Double.isNaN(v)) {
        throw new VmlGeometry.Bad("a point's coordinate \"" + t[i] + "\"");
      }
      // Past this the coordinate no longer fits an int once in EMUs.
      if (Math.abs(v) > MAX_OFFSET_PT) {
        throw new VmlGeometry.OverLimit("a point's coordinate of " + t[i]);
      }
      out[i] = v;
    }
    return out;
  }

  private static long emu(double pt) {
    // Rounds to the nearest EMU, so 1.5 pt becomes 19050; coordinates bounded by points keep the
    // result within an int.
    return Math.round(pt * EMU);
  }
}
