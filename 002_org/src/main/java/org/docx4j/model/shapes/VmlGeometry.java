/*
 * Turns a VML shape geometry into outlines in points for a frame of a given width and height.
 * outlines builds a Space from the Definition and evaluates the formulas into an array of results.
 * It then splits the path into commands whose values can name those results or adjust values,
 * replays them through a Builder in coordinate units, and maps each committed path and the text
 * rectangle to points. Limit and parse errors are thrown as OverLimit or Bad and caught in
 * outlines, which returns a box carrying a problem code instead. subPaths is a separate helper
 * that splits any path at its moves.
 */
package org.docx4j.model.shapes;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.docx4j.dml.STPathFillMode;

/**
 * Converts a VML shape geometry (v:formulas, v:path, coordsize,
 * coordorigin, limo and textboxrect) into outlines in points, the shape's
 * frame origin at zero, y down.
 *
 * <p>
 * This class performs no raster work. Structural limits make an oversized
 * or malformed geometry render as a box with a problem, never as an
 * exception.
 */
public final class VmlGeometry
{
	/**
	 * No instances: every entry point is static.
	 */
	private VmlGeometry()
	{
	}

	/** The most formulas a shape may define. */
	public static final int MAX_FORMULAS = 128;

	/** The default coordsize side, in units. */
	static final int DEFAULT_COORDSIZE = 21600;

	/** 16.16 fixed-point scale. */
	static final double FD = 65536.0;

	/** Sign applied to arc angles; 1 keeps them as written. */
	static final int ANGLE_SIGN = 1;

	/** Pixel values assume 300 dpi. */
	static final double PIXELS_AN_INCH = 300;

	/**
	 * A shape's VML geometry definition: the v:formulas, its path, the
	 * coordinate space, and the stroke and fill defaults.
	 */
	public static final class Definition
	{
		private String path;
		/**
		 * Never null: the setter turns null into an empty list. The list is held by reference, so
		 * later changes to it show in the next outlines call.
		 */
		private java.util.List<String> formulas = java.util.Collections.emptyList();
		/**
		 * Never null: the setter turns null into an empty array, which operand and values index
		 * with bounds checks.
		 */
		private Integer[] adj = new Integer[0];
		private String coordsize;
		private String coordorigin;
		private String textboxrect;
		private String limo;
		private boolean filled = true;
		private boolean stroked = true;
		private double strokeWeightPt = 0.75;
		/**
		 * Always positive; the setter falls back to DEFAULT_COORDSIZE for zero or negative input.
		 */
		private int defaultCoordsize = DEFAULT_COORDSIZE;
		private boolean textPath;
		/**
		 * Either zero, meaning derive the scale from frame and coordsize, or a positive finite
		 * number; units enforces this.
		 */
		private double unitPt;
		/**
		 * Non-null makes outlines return a box before any parsing.
		 */
		private String problem;
		private String detail;

		public Definition path(String v)
		{
			this.path = v;
			return this;
		}

		public Definition formulas(java.util.List<String> eqns)
		{
			this.formulas = eqns == null ? java.util.Collections.<String>emptyList() : eqns;
			return this;
		}

		public Definition adj(Integer[] values)
		{
			this.adj = values == null ? new Integer[0] : values;
			return this;
		}

		/** The shape's own coordsize attribute, or null for the default. */
		public Definition coordsize(String v)
		{
			this.coordsize = v;
			return this;
		}

		public Definition coordorigin(String v)
		{
			this.coordorigin = v;
			return this;
		}

		public Definition textboxrect(String v)
		{
			this.textboxrect = v;
			return this;
		}

		public Definition limo(String v)
		{
			this.limo = v;
			return this;
		}

		/**
		 * These feed the hasfill, hasstroke, linedrawn and pixellinewidth formula names, not the
		 * nf/ns state of the path, which the Builder tracks separately.
		 */
		public Definition paint(boolean filled, boolean stroked, double strokeWeightPt)
		{
			this.filled = filled;
			this.stroked = stroked;
			this.strokeWeightPt = strokeWeightPt;
			return this;
		}

		/** The coordsize side used where coordsize gives none. */
		public Definition defaultCoordsize(int units)
		{
			this.defaultCoordsize = units > 0 ? units : DEFAULT_COORDSIZE;
			return this;
		}

		/**
		 * A fixed render scale in points per coordinate unit. Zero derives
		 * the scale from the frame.
		 */
		public Definition units(double pointsPerUnit)
		{
			// NaN, infinities, zero and negatives all collapse to 0, the derive-from-frame mode.
			this.unitPt = pointsPerUnit > 0 && Double.isFinite(pointsPerUnit) ? pointsPerUnit : 0;
			return this;
		}

		/** Whether the shape is a text path; al, ar and wr then start a new sub-path. */
		public Definition textPath(boolean v)
		{
			this.textPath = v;
			return this;
		}

		/** Marks the definition as unrenderable: outlines returns a box carrying this problem. */
		Definition problem(String code, String message)
		{
			this.problem = code;
			this.detail = message;
			return this;
		}

		public String getPath()
		{
			return path;
		}
	}

	/** The shape exceeded a structural limit. */
	static final class OverLimit extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		OverLimit(String detail)
		{
			/* No stack trace: thrown and caught within outlines. */
			super(detail, null, false, false);
		}
	}

	/** The geometry is malformed or unsupported. */
	static final class Bad extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		Bad(String detail)
		{
			// Like OverLimit, no stack trace or suppression, since outlines turns it into a
			// problem box.
			super(detail, null, false, false);
		}
	}

	/**
	 * Parses an adj attribute: up to eight comma-separated integers; an
	 * empty or malformed one is left null.
	 */
	public static Integer[] adj(String adjvalues)
	{
		// Null gives null, which the merging adj treats as no instance values. The -1 limit keeps
		// empty fields, so "5,,7," yields [5, null, 7, null]. "1.5" stays null and "99999999999"
		// clamps to Integer.MAX_VALUE.
		if (adjvalues == null) return null;
		String[] parts = adjvalues.split(",", -1);
		Integer[] out = new Integer[Math.min(8, parts.length)];
		for (int i = 0; i < out.length; i++)
		{
			String s = parts[i].trim();
			if (s.isEmpty()) continue;
			try
			{
				out[i] = clamp(Long.parseLong(s));
			}
			catch (NumberFormatException e)
			{
				out[i] = null;
			}
		}
		return out;
	}

	/**
	 * Merges a shape's adjust values over its type's defaults, position by
	 * position.
	 */
	public static Integer[] adj(Integer[] instance, Integer[] type)
	{
		// Either side missing returns the other array itself, and both missing gives an empty
		// array. Example: instance [null, 10] over type [5, 6, 7] gives [5, 10, 7].
		if (instance == null) return type == null ? new Integer[0] : type;
		if (type == null) return instance;
		Integer[] out = new Integer[Math.max(instance.length, type.length)];
		for (int i = 0; i < out.length; i++)
		{
			Integer iv = i < instance.length ? instance[i] : null;
			out[i] = iv != null ? iv : (i < type.length ? type[i] : null);
		}
		return out;
	}

	/**
	 * Converts a shape's VML geometry to outlines in points, origin at zero,
	 * y down; any failure becomes a box with a problem rather than an
	 * exception.
	 */
	public static ShapeOutlines outlines(Definition d, double wPt, double hPt)
	{
		// Negative sizes become zero so neither the box nor the scale sees a negative frame.
		final double w = Math.max(0, wPt), h = Math.max(0, hPt);
		if (d.problem != null)
			return ShapeOutlines.box(w, h, d.problem, d.detail);
		try
		{
			// Order matters: the Space must exist before formulas, whose built-in names read it,
			// and formulas must run before paths and the text rectangle, which reference their
			// results as @n.
			Space space = new Space(d, w, h);
			long[] f = formulas(d.formulas, d.adj, space);
			// A null or blank path gives no outlines but still yields a text rectangle.
			java.util.List<ShapeOutline> sets = d.path == null || d.path.trim().isEmpty()
					? java.util.Collections.<ShapeOutline>emptyList()
					: paths(d.path, f, d.adj, space);
			Rectangle2D.Double text = textRectangle(d.textboxrect, f, d.adj, space);
			return new ShapeOutlines(sets, text, java.util.Collections.<ShapeOutlines.ConnectionSite>emptyList());
		}
		catch (OverLimit e)
		{
			return ShapeOutlines.box(w, h, "render.shape.over_limit", "a VML geometry: " + e.getMessage());
		}
		catch (Bad e)
		{
			return ShapeOutlines.box(w, h, "render.shape.bad_geometry", "a VML geometry: " + e.getMessage());
		}
		catch (RuntimeException e)
		{
			/* Any other failure degrades this shape only. */
			return ShapeOutlines.box(w, h, "render.shape.bad_geometry", "a VML geometry: " + e);
		}
	}

	/* ------------------------------------------------------------------ */

	/**
	 * The coordinate space of a shape's geometry, its map onto frame
	 * points, and the values the formulas can name.
	 */
	static final class Space
	{
		final double ox, oy;           // coordorigin
		final double cw, ch;           // coordsize, resolved against the default
		final double w, h;             // frame size in points
		final long limoX, limoY;       // limo, in coordinate units
		final boolean limo;            // whether limo is given
		final boolean filled, stroked;
		final double strokeWeightPt;
		final boolean textPath;
		/** >0: a fixed scale in points per unit. */
		final double unitPt;

		/**
		 * Each coordsize part that is missing, zero or negative falls back to the default on its
		 * own: "1000" gives cw 1000 and ch equal to the default. An unparsable coordorigin or limo
		 * counts as absent, giving origin 0,0 or no limo.
		 */
		Space(Definition d, double w, double h)
		{
			long[] cs = pair(d.coordsize);
			cw = cs != null && cs[0] > 0 ? cs[0] : d.defaultCoordsize;
			ch = cs != null && cs[1] > 0 ? cs[1] : d.defaultCoordsize;
			long[] co = pair(d.coordorigin);
			ox = co == null ? 0 : co[0];
			oy = co == null ? 0 : co[1];
			long[] l = pair(d.limo);
			limo = l != null;
			limoX = l == null ? 0 : l[0];
			limoY = l == null ? 0 : l[1];
			this.w = w;
			this.h = h;
			this.filled = d.filled;
			this.stroked = d.stroked;
			this.strokeWeightPt = d.strokeWeightPt;
			this.unitPt = d.unitPt;
			this.textPath = d.textPath;
		}

		/** The units-to-points affine, y down. */
		AffineTransform toPoints()
		{
			// With a fixed scale the coordorigin is not subtracted. Otherwise x maps to (x - ox) *
			// w / cw: with coordsize 21600, origin 0 and a 72 pt frame, x 10800 lands at 36 pt.
			if (unitPt > 0)
				return AffineTransform.getScaleInstance(unitPt, unitPt);
			AffineTransform at = AffineTransform.getScaleInstance(w / cw, h / ch);
			at.translate(-ox, -oy);
			return at;
		}

		/** Whether the map is linear: a fixed scale, no limo, or a frame proportional to coordsize. */
		boolean isLinear()
		{
			// Exact floating comparison: a 100 by 50 pt frame with coordsize 200 by 100 gives
			// 100*100 == 50*200, so the plain scale is used even with limo set.
			return unitPt > 0 || !limo || w * ch == h * cw;
		}

		/**
		 * Units to points. Otherwise than linearly, values are scaled
		 * uniformly and those past the limo are shifted to the far edge.
		 */
		void map(double[] xy, int off)
		{
			double x = xy[off], y = xy[off + 1];
			if (isLinear())
			{
				toPoints().transform(xy, off, xy, off, 1);
				return;
			}
			// Uses the smaller scale on both axes so the geometry keeps its aspect, then adds the
			// leftover frame length to coordinates past limo. Example: frame 200 by 100 pt,
			// coordsize 100 by 100, origin 0, limo 50,50: s is 1, x 80 maps to 80 + 100 = 180, x
			// 20 stays 20, and y has no leftover.
			double s = Math.min(w / cw, h / ch);
			xy[off] = (x - ox) * s + (x > limoX ? w - cw * s : 0);
			xy[off + 1] = (y - oy) * s + (y > limoY ? h - ch * s : 0);
		}

		/**
		 * A linear map transforms the whole path at once; otherwise every point, control points
		 * included, goes through map one by one, so curves past limo shift with their ends. The
		 * winding rule is carried over.
		 */
		Path2D.Double map(Path2D path)
		{
			if (isLinear())
				return new Path2D.Double(path, toPoints());
			Path2D.Double out = new Path2D.Double(path.getWindingRule());
			double[] c = new double[6];
			for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next())
			{
				switch (it.currentSegment(c))
				{
					case PathIterator.SEG_MOVETO:
						map(c, 0);
						out.moveTo(c[0], c[1]);
						break;
					case PathIterator.SEG_LINETO:
						map(c, 0);
						out.lineTo(c[0], c[1]);
						break;
					case PathIterator.SEG_QUADTO:
						map(c, 0);
						map(c, 2);
						out.quadTo(c[0], c[1], c[2], c[3]);
						break;
					case PathIterator.SEG_CUBICTO:
						map(c, 0);
						map(c, 2);
						map(c, 4);
						out.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
						break;
					case PathIterator.SEG_CLOSE:
						out.closePath();
						break;
					default:
						break;
				}
			}
			return out;
		}

		/** The formula dialect's built-in names. */
		long named(String name)
		{
			// Names match case-insensitively. Centers floor: origin 0 and coordsize 21601 give
			// xcenter 10800. Point sizes become 300 dpi pixels, so a 72 pt frame reads pixelwidth
			// 300, and a 0.75 pt stroke reads pixellinewidth round(3.125) = 3. emuwidth of a 72 pt
			// frame is 914400.
			switch (name.toLowerCase(Locale.ROOT))
			{
				case "width": return (long) cw;
				case "height": return (long) ch;
				case "xcenter": return (long) Math.floor(ox + cw / 2);
				case "ycenter": return (long) Math.floor(oy + ch / 2);
				case "xlimo": return limoX;
				case "ylimo": return limoY;
				case "hasfill": return filled ? 1 : 0;
				case "hasstroke": case "linedrawn": return stroked ? 1 : 0;
				case "pixellinewidth": return stroked ? Math.round(strokeWeightPt * PIXELS_AN_INCH / 72) : 0;
				case "pixelwidth": return Math.round(w * PIXELS_AN_INCH / 72);
				case "pixelheight": return Math.round(h * PIXELS_AN_INCH / 72);
				case "emuwidth": return Math.round(w * 12700);
				case "emuheight": return Math.round(h * 12700);
				case "emuwidth2": return Math.round(w * 12700 / 2);
				case "emuheight2": return Math.round(h * 12700 / 2);
				default: throw new Bad("an unknown value " + name);
			}
		}
	}

	/** "x,y" as two integers; a decimal is truncated toward zero, anything else gives null. */
	private static long[] pair(String s)
	{
		// Blank gives null. A missing second field stays 0, so "500" reads 500,0. "10.7,-3.2"
		// truncates to 10,-3. Any unparsable field makes the whole pair null.
		if (s == null || s.trim().isEmpty()) return null;
		String[] p = s.split(",", -1);
		long[] out = new long[2];
		for (int i = 0; i < 2; i++)
		{
			String v = i < p.length ? p[i].trim() : "";
			if (v.isEmpty()) continue;
			try
			{
				out[i] = Long.parseLong(v);
			}
			catch (NumberFormatException e)
			{
				try
				{
					out[i] = (long) Double.parseDouble(v);
				}
				catch (NumberFormatException e2)
				{
					return null;
				}
			}
		}
		return out;
	}

	/**
	 * Evaluates the v:formulas: each line is an operation and up to three
	 * operands, each an @n earlier result, a #n adjust value, an integer or
	 * a built-in name. Unknown operations and malformed operands throw.
	 */
	static long[] formulas(java.util.List<String> eqns, Integer[] adj, Space space)
	{
		// The count limit is checked before any work. A null entry keeps 0 in its slot and adds no
		// characters to the running total.
		if (eqns.size() > MAX_FORMULAS)
			throw new OverLimit(eqns.size() + " formulas");
		long chars = 0;
		long[] out = new long[eqns.size()];
		for (int i = 0; i < out.length; i++)
		{
			String eqn = eqns.get(i);
			if (eqn == null) continue;
			chars += eqn.length();
			// The total runs across all formulas, up to 1 << 20 characters.
			if (chars > 1 << 20) throw new OverLimit("formulas of " + chars + " characters");
			// Runs of whitespace and commas both separate, so "sum #0 0 10" and "sum #0,0,10" read
			// the same.
			String[] t = eqn.trim().split("[\\s,]+");
			if (t.length == 0 || t[0].isEmpty()) continue;
			long[] a = new long[3];
			// Missing operands stay 0 and tokens past the third are ignored: "sum 5" gives 5 + 0 -
			// 0.
			for (int k = 0; k < 3 && k + 1 < t.length; k++)
				a[k] = operand(t[k + 1], out, i, adj, space);
			// Every result is clamped to int range, so later formulas and path values stay within
			// int although stored as long.
			out[i] = clamp(operate(t[0], a[0], a[1], a[2]));
		}
		return out;
	}

	private static long operand(String s, long[] done, int index, Integer[] adj, Space space)
	{
		// @n reads only earlier results, so a forward or self reference reads 0 rather than
		// throwing. #n outside adj or unset reads 0.
		char c = s.charAt(0);
		if (c == '@' || c == '#')
		{
			int n = index(s);
			if (c == '@')
				return n >= 0 && n < index && n < done.length ? done[n] : 0;
			return n >= 0 && n < adj.length && adj[n] != null ? adj[n] : 0;
		}
		// A leading sign or digit means a literal: "12a" throws Bad instead of being tried as a
		// name.
		if (c == '-' || c == '+' || Character.isDigit(c))
		{
			try
			{
				return clamp(Long.parseLong(s));
			}
			catch (NumberFormatException e)
			{
				throw new Bad("a value " + s);
			}
		}
		return space.named(s); // throws Bad for an unknown name
	}

	private static int index(String ref)
	{
		try
		{
			return Integer.parseInt(ref.substring(1));
		}
		catch (NumberFormatException e)
		{
			throw new Bad("a reference " + ref);
		}
	}

	/**
	 * The VML formula operations. Angles are in 16.16 fixed-point degrees;
	 * the trigonometric results are floored to integers.
	 */
	static long operate(String op, long v, long p1, long p2)
	{
		// Names match case-insensitively. sum is v + p1 - p2; prod with a zero divisor returns v
		// unchanged.
		switch (op.toLowerCase(Locale.ROOT))
		{
			case "val": return v;
			case "sum": return v + p1 - p2;
			case "prod": case "product": return p2 == 0 ? v : product(v, p1, p2);
			// Long division truncates toward zero: mid 3 4 gives 3 and mid -3 -4 gives -3.
			case "mid": return (v + p1) / 2;
			case "abs": return Math.abs(v);
			case "min": return Math.min(v, p1);
			case "max": return Math.max(v, p1);
			case "if": return v > 0 ? p1 : p2;
			// Computed in double so the squares of int-range values cannot overflow long.
			case "mod": return down(Math.sqrt((double) v * v + (double) p1 * p1 + (double) p2 * p2));
			// The result is 16.16 degrees: atan2 1 1 gives 45 * 65536 = 2949120.
			case "atan2": return down(Math.toDegrees(Math.atan2(p1, v)) * FD);
			// p1 is 16.16 degrees: sin 100 5898240, that is 90 degrees, gives 100.
			case "sin": return down(v * Math.sin(radians(p1)));
			case "cos": return down(v * Math.cos(radians(p1)));
			case "tan": return down(v * Math.tan(radians(p1)));
			// Here the angle comes from p2 over p1 directly, not from a 16.16 value.
			case "cosatan2": return down(v * Math.cos(Math.atan2(p2, p1)));
			case "sinatan2": return down(v * Math.sin(Math.atan2(p2, p1)));
			case "sqrt": return v <= 0 ? 0 : down(Math.sqrt(v));
			// p1 and p2 are whole degrees scaled into 16.16 before joining v: sumangle 0 90 0
			// gives 5898240.
			case "sumangle": return v + p1 * 65536L - p2 * 65536L;
			case "ellipse":
			{
				// Gives p2 * sqrt(1 - (v/p1)^2), zero when p1 is zero or v reaches p1. Example:
				// ellipse 3 5 10 gives floor(10 * 0.8 + 1e-6) = 8, the tolerance guarding against
				// 7.999.
				if (p1 == 0) return 0;
				double r = 1.0 - ((double) v / p1) * ((double) v / p1);
				return r <= 0 ? 0 : down(p2 * Math.sqrt(r));
			}
			default: throw new Bad("an unknown operation " + op);
		}
	}

	/**
	 * v*p1/p2 rounded to the nearest integer, halves up, computed exactly
	 * and clamped to int.
	 */
	private static long product(long v, long p1, long p2)
	{
		if (p2 == 0) return 0;
		java.math.BigInteger num = java.math.BigInteger.valueOf(v).multiply(java.math.BigInteger.valueOf(p1));
		java.math.BigInteger den = java.math.BigInteger.valueOf(p2);
		// Moving the sign onto the numerator makes the divisor positive, so flooring rounds halves
		// up for both signs: 7 * 1 / 2 gives (14 + 2) / 4 = 4, and -7 * 1 / 2 gives -12 / 4 = -3.
		if (den.signum() < 0)
		{
			num = num.negate();
			den = den.negate();
		}
		/* floor((2 num + den) / (2 den)) */
		java.math.BigInteger[] qr = num.shiftLeft(1).add(den).divideAndRemainder(den.shiftLeft(1));
		java.math.BigInteger q = qr[0];
		// BigInteger division truncates toward zero, so a negative remainder steps down to the
		// floor: -5 * 1 / 3 gives (-10 + 3) / 6, truncated to -1 with remainder -1, corrected to
		// -2.
		if (qr[1].signum() < 0)
			q = q.subtract(java.math.BigInteger.ONE);
		if (q.compareTo(java.math.BigInteger.valueOf(Integer.MIN_VALUE)) < 0)
			return Integer.MIN_VALUE;
		if (q.compareTo(java.math.BigInteger.valueOf(Integer.MAX_VALUE)) > 0)
			return Integer.MAX_VALUE;
		return q.longValue();
	}

	private static double radians(long fd)
	{
		// Divides a 16.16 value by 65536 into degrees before converting.
		return Math.toRadians(ANGLE_SIGN * (fd / FD));
	}

	private static long down(double x)
	{
		// NaN reads 0; an infinity casts to the long extreme and then clamps to int range.
		if (Double.isNaN(x)) return 0;
		return clamp((long) Math.floor(x + 1e-6)); // tolerate a tiny representation error below an integer
	}

	private static int clamp(long v)
	{
		// Returns int; callers widen it back to long.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
	}

	/** One path command, with its lower-case name and values. */
	static final class Command
	{
		final String name;
		final long[] values;

		Command(String name, long[] values)
		{
			this.name = name;
			this.values = values;
		}
	}

	/** The two-letter path commands. */
	private static final String[] TWO_LETTER = { "nf", "ns", "ae", "al", "at", "ar", "wa", "wr", "qx", "qy", "qb" };

	/**
	 * Splits a path string into commands and their values; names are
	 * case-insensitive. One-letter commands outside m l c x e t r v are
	 * skipped together with their values.
	 */
	static java.util.List<Command> commands(String path, long[] f, Integer[] adj, Space space)
	{
		// The length limit is checked before scanning.
		if (path.length() > 1 << 20)
			throw new OverLimit("a path of " + path.length() + " characters");
		java.util.List<Command> out = new java.util.ArrayList<Command>();
		int i = 0, n = path.length();
		while (i < n)
		{
			char c = Character.toLowerCase(path.charAt(i));
			if (Character.isWhitespace(c) || c == ',')
			{
				// Commas between commands are skipped. A non-letter other than whitespace can only
				// appear before the first command, since each command consumes everything up to
				// the next letter.
				if (c == ',' && out.isEmpty())
					throw new Bad("a value before any command");
				i++;
				continue;
			}
			if (!Character.isLetter(c))
				throw new Bad("a value before any command, at " + i);
			String name = null;
			// A known pair wins over a single letter: "ae" is one command, while "mx" is m with no
			// values followed by x.
			if (i + 1 < n)
			{
				String two = path.substring(i, i + 2).toLowerCase(Locale.ROOT);
				for (String t : TWO_LETTER)
					if (t.equals(two)) { name = two; break; }
			}
			if (name == null) name = String.valueOf(c);
			i += name.length();
			/* The values run to the next letter. */
			int end = i;
			while (end < n && !Character.isLetter(path.charAt(end))) end++;
			// An unknown single letter, such as k in "k 1,2", is dropped together with its values.
			if (name.length() == 1 && "mlcxetrv".indexOf(c) < 0) { i = end; continue; }
			out.add(new Command(name, values(path.substring(i, end), f, adj, space)));
			// 8 << 10 is 8192 commands.
			if (out.size() > 8 << 10)
				throw new OverLimit("more than 8192 commands");
			i = end;
		}
		return out;
	}

	/** A command's comma-separated values; an empty field reads 0. */
	private static long[] values(String s, long[] f, Integer[] adj, Space space)
	{
		// Blank with no comma means no values: "  " gives none, while " , " gives two zeros.
		if (s.trim().isEmpty() && s.indexOf(',') < 0) return new long[0];
		String[] fields = s.split(",", -1);
		java.util.List<Long> out = new java.util.ArrayList<Long>();
		for (String field : fields)
		{
			java.util.List<String> tokens = tokens(field);
			if (tokens.isEmpty())
			{
				out.add(0L);
				continue;
			}
			// Several tokens in one field all count: "10-5" gives 10 and -5.
			for (String t : tokens)
			{
				char c = t.charAt(0);
				if (c == '@')
				{
					int k = index(t);
					// Unlike formula operands, any formula index can be read here since all are
					// evaluated; out of range reads 0.
					out.add(k >= 0 && k < f.length ? f[k] : 0L);
				}
				else if (c == '#')
				{
					int k = index(t);
					out.add(k >= 0 && k < adj.length && adj[k] != null ? (long) adj[k] : 0L);
				}
				else
				{
					try
					{
						// Literals clamp to int; "+7" parses as 7.
						out.add((long) clamp(Long.parseLong(t)));
					}
					catch (NumberFormatException e)
					{
						throw new Bad("a value " + t);
					}
				}
			}
			// Checked after each whole field, so one long field can pass the limit before it is
			// caught.
			if (out.size() > 1 << 16)
				throw new OverLimit("too many values");
		}
		long[] v = new long[out.size()];
		for (int k = 0; k < v.length; k++)
			v[k] = out.get(k);
		return v;
	}

	/**
	 * Splits one comma field into tokens: @n, #n and integers with an
	 * optional sign, separated by whitespace or following one another.
	 */
	private static java.util.List<String> tokens(String field)
	{
		// Each token is an optional single sigil or sign and then digits: "@2#1" gives "@2" and
		// "#1". A lone "#" or "-", "#-1", or any other character such as "." throws Bad.
		java.util.List<String> out = new java.util.ArrayList<String>();
		int i = 0, n = field.length();
		while (i < n)
		{
			char c = field.charAt(i);
			if (Character.isWhitespace(c)) { i++; continue; }
			int start = i;
			if (c == '@' || c == '#' || c == '-' || c == '+') i++;
			while (i < n && Character.isDigit(field.charAt(i))) i++;
			if (i == start || (i == start + 1 && !Character.isDigit(c)))
				throw new Bad("a value in \"" + field + "\"");
			out.add(field.substring(start, i));
		}
		return out;
	}

	/** Values per command group; 0 for commands that take none. */
	private static int arity(String name)
	{
		// Commands with arity 0, such as x, e, nf and ns, ignore any values given them.
		switch (name)
		{
			case "m": case "l": case "t": case "r":
			case "qx": case "qy": case "qb":
				return 2;
			case "c": case "v": case "ae": case "al":
				return 6;
			case "at": case "ar": case "wa": case "wr":
				return 8;
			default:
				return 0;
		}
	}

	/** Builds the shape's outlines, one per sub-path set ended by e or by the path's end. */
	static java.util.List<ShapeOutline> paths(String path, long[] f, Integer[] adj, Space space)
	{
		java.util.List<Command> commands = commands(path, f, adj, space);
		java.util.List<ShapeOutline> sets = new java.util.ArrayList<ShapeOutline>();
		Builder b = new Builder();
		/* On a text path, al, ar and wr start a new sub-path instead of joining. */
		boolean moves = space.textPath;
		for (int c = 0; c < commands.size(); c++)
		{
			Command cmd = commands.get(c);
			String name = cmd.name;
			long[] v = cmd.values;
			int k = arity(name);
			// nf and ns affect the whole current set, including what was drawn before them,
			// because end reads the state only when it commits.
			if (k == 0)
			{
				switch (name)
				{
					case "x": b.close(); break;
					case "e": b.end(sets, space); break;
					case "nf": b.filled = false; break;
					case "ns": b.stroked = false; break;
					default: break;
				}
				continue;
			}
			/* qb takes all its points at once; a following x closes it to the sub-path start. */
			if (name.equals("qb"))
			{
				// Only the very next command counts, and that x still runs afterwards as an
				// ordinary close.
				boolean closed = c + 1 < commands.size() && commands.get(c + 1).name.equals("x");
				b.quadratic(pad(v, 2), closed);
			}
			else
			{
				// Padding fills whole groups: "l 10,20,30" draws to 10,20 and then to 30,0.
				v = pad(v, k);
				for (int g = 0; g < v.length; g += k)
				{
					double[] p = new double[k];
					for (int j = 0; j < k; j++)
						p[j] = v[g + j];
					switch (name)
					{
						// Extra pairs after m draw lines: "m 0,0 10,0 10,10" starts at 0,0 and
						// traces two edges.
						case "m": if (g == 0) b.moveTo(p[0], p[1]); else b.lineTo(p[0], p[1]); break;
						case "l": b.lineTo(p[0], p[1]); break;
						case "c": b.curveTo(p[0], p[1], p[2], p[3], p[4], p[5]); break;
						// t and r are relative to the pen; t starts a new sub-path.
						case "t": b.moveTo(b.x + p[0], b.y + p[1]); break;
						case "r": b.lineTo(b.x + p[0], b.y + p[1]); break;
						case "v": b.curveTo(b.x + p[0], b.y + p[1], b.x + p[2], b.y + p[3], b.x + p[4], b.y + p[5]); break;
						case "ae": b.angleArc(p, false); break;
						case "al": b.angleArc(p, moves); break;
						case "at": b.boxArc(p, false, false); break;
						case "ar": b.boxArc(p, moves, false); break;
						case "wa": b.boxArc(p, false, true); break;
						case "wr": b.boxArc(p, moves, true); break;
						// g / 2 is the pair index, so qx alternates, its first pair leaving
						// horizontally and its second vertically; qy starts vertically.
						case "qx": b.quadrant(p[0], p[1], (g / 2) % 2 == 0); break;
						case "qy": b.quadrant(p[0], p[1], (g / 2) % 2 == 1); break;
						default: break;
					}
					// subPaths is never reset by end, so the limit spans the whole path string,
					// implicit restarts included.
					if (b.subPaths > 256)
						throw new OverLimit("more than 256 sub-paths");
				}
			}
		}
		// Commits whatever follows the last e; after a trailing e the fresh path is empty and adds
		// nothing.
		b.end(sets, space);
		return sets;
	}

	/**
	 * Pads values with zeros to a whole number of groups of k; no values
	 * give one group of zeros.
	 */
	private static long[] pad(long[] v, int k)
	{
		// Examples: no values with k 2 gives [0, 0]; [1, 2, 3] gives [1, 2, 3, 0].
		if (v.length == 0) return new long[k];
		if (v.length % k == 0) return v;
		long[] out = new long[((v.length / k) + 1) * k];
		System.arraycopy(v, 0, out, 0, v.length);
		return out;
	}

	/* ------------------------------------------------------------------ */

	/**
	 * Builds a path in coordinate units, tracking the pen, the sub-path
	 * start and the nf/ns state of the path so far.
	 */
	private static final class Builder
	{
		/**
		 * Even-odd filling, so overlapping sub-paths cut holes in each other.
		 */
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		boolean filled = true;
		boolean stroked = true;
		/**
		 * Set by a move and cleared by x. Drawing with none open restarts at the pen, which stays
		 * at the last drawn point, not the sub-path start; with no m at all that is 0,0.
		 */
		boolean open;
		double x, y;
		double startX, startY;
		int subPaths;

		void moveTo(double px, double py)
		{
			path.moveTo(px, py);
			open = true;
			subPaths++;
			x = startX = px;
			y = startY = py;
		}

		void lineTo(double px, double py)
		{
			if (!open) moveTo(x, y);
			path.lineTo(px, py);
			x = px;
			y = py;
		}

		void curveTo(double x1, double y1, double x2, double y2, double px, double py)
		{
			if (!open) moveTo(x, y);
			path.curveTo(x1, y1, x2, y2, px, py);
			x = px;
			y = py;
		}

		/** The x command: closes the open sub-path. */
		void close()
		{
			// A close with none open does nothing, so "x x" closes once.
			if (!open) return;
			path.closePath();
			open = false;
		}

		/** Commits the path with the current fill and stroke state and starts a fresh one. */
		void end(java.util.List<ShapeOutline> sets, Space space)
		{
			/* An empty path commits nothing. */
			if (path.getCurrentPoint() != null)
				sets.add(new ShapeOutline(space.map(path),
						filled ? STPathFillMode.NORM : STPathFillMode.NONE, stroked, true));
			// The fill and stroke flags turn back on for each new set, so nf and ns hold only
			// until the next e.
			path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
			filled = true;
			stroked = true;
			open = false;
		}

		/**
		 * qx/qy: a quarter ellipse from the pen to (px, py), leaving the
		 * pen horizontally or vertically.
		 */
		void quadrant(double px, double py, boolean horizontal)
		{
			if (!open) moveTo(x, y);
			double k = 0.5522847498307936; // cubic approximation of a quarter circle
			double x0 = x, y0 = y;
			// Horizontal moves the first control point only along x and the second only along y:
			// from 0,0 to 10,10 the curve leaves heading along x and arrives heading along y.
			if (horizontal)
				curveTo(x0 + k * (px - x0), y0, px, py - k * (py - y0), px, py);
			else
				curveTo(x0, y0 + k * (py - y0), px - k * (px - x0), py, px, py);
		}

		/**
		 * qb: a chain of quadratic Béziers joined at the midpoints of
		 * consecutive control points. A closed chain ends at the sub-path
		 * start; otherwise the last point is the end point.
		 */
		void quadratic(long[] v, boolean closed)
		{
			int n = v.length / 2; // padding guarantees an even count
			// Every pair is a control, and the last segment returns to the sub-path start.
			// Example: start 0,0 then "qb 10,0 10,10 x" draws quad(10,0 to 10,5) and then
			// quad(10,10 to 0,0).
			if (closed && open && n >= 1)
			{
				double sx = startX, sy = startY;
				for (int i = 0; i < n; i++)
				{
					double cx = v[2 * i], cy = v[2 * i + 1];
					double nx = i == n - 1 ? sx : (cx + v[2 * i + 2]) / 2;
					double ny = i == n - 1 ? sy : (cy + v[2 * i + 3]) / 2;
					path.quadTo(cx, cy, nx, ny);
					x = nx;
					y = ny;
				}
				return;
			}
			// The last pair is the end point, and on-curve points fall midway between consecutive
			// controls. Example: pen 0,0, "qb 10,0 10,10 20,10" draws quad(10,0 to 10,5) then
			// quad(10,10 to 20,10).
			double ex = v[2 * n - 2], ey = v[2 * n - 1];
			/* Without an open sub-path the chain starts and closes at its end point. */
			boolean closeAfter = !open;
			if (!open) moveTo(ex, ey);
			// One pair only draws a straight line, of zero length when the chain started with a
			// move to the same point.
			if (n == 1)
			{
				lineTo(ex, ey);
			}
			else
			{
				for (int i = 0; i < n - 1; i++)
				{
					double cx = v[2 * i], cy = v[2 * i + 1];
					double nx, ny;
					if (i == n - 2) { nx = ex; ny = ey; }
					else { nx = (cx + v[2 * i + 2]) / 2; ny = (cy + v[2 * i + 3]) / 2; }
					path.quadTo(cx, cy, nx, ny);
					x = nx;
					y = ny;
				}
			}
			if (closeAfter) close();
		}

		/** ae/al: an arc given by center, radii, start and sweep in 16.16 degrees. */
		void angleArc(double[] p, boolean move)
		{
			// p is center x, center y, radius x, radius y, start and sweep. Example: "ae
			// 100,100,50,50,0,5898240" starts at 150,100 and sweeps to 100,50, counterclockwise on
			// screen since y is down.
			double start = Math.toRadians(ANGLE_SIGN * (p[4] / FD));
			double sweep = Math.toRadians(ANGLE_SIGN * (p[5] / FD));
			arc(p[0], p[1], p[2], p[3], start, clampSweep(sweep), move);
		}

		/**
		 * at/ar/wa/wr: an arc of the ellipse in a bounding box, from the
		 * direction of one point to that of another; clockwise for wa/wr.
		 */
		void boxArc(double[] p, boolean move, boolean clockwise)
		{
			// p is two box corners, then a start point and an end point whose direction from the
			// center, scaled by the radii, fixes the angles. Example: box 0,0,100,100, start
			// 100,50, end 50,0 gives a quarter turn for at and three quarters the other way for
			// wa.
			double cx = (p[0] + p[2]) / 2, cy = (p[1] + p[3]) / 2;
			double rx = Math.abs(p[2] - p[0]) / 2, ry = Math.abs(p[3] - p[1]) / 2;
			double a0 = angle(p[4] - cx, p[5] - cy, rx, ry);
			double a1 = angle(p[6] - cx, p[7] - cy, rx, ry);
			double sweep;
			if (p[4] == p[6] && p[5] == p[7])
				sweep = 2 * Math.PI; // equal points: a whole turn
			else
			{
				sweep = a1 - a0;
				while (sweep <= 0) sweep += 2 * Math.PI;
				while (sweep > 2 * Math.PI) sweep -= 2 * Math.PI;
			}
			// A counterclockwise sweep lies in (0, 2π], so its clockwise counterpart lies in [-2π,
			// 0), with a full turn mapped to -2π.
			if (clockwise)
			{
				double reversed = sweep - 2 * Math.PI;
				arc(cx, cy, rx, ry, a0, reversed == 0 ? -2 * Math.PI : reversed, move);
			}
			else
				arc(cx, cy, rx, ry, a0, sweep, move);
		}

		/** The angle of a point's direction on the box ellipse, y up. */
		private static double angle(double dx, double dy, double rx, double ry)
		{
			// A zero radius divides by 1 instead, so a flat box still gives a finite angle.
			return Math.atan2(-1d * dy / (ry == 0 ? 1 : ry), dx / (rx == 0 ? 1 : rx));
		}

		/** Clamps a sweep to one turn either way; NaN becomes 0. */
		private static double clampSweep(double s)
		{
			if (Double.isNaN(s)) return 0;
			return Math.max(-2 * Math.PI, Math.min(2 * Math.PI, s));
		}

		/**
		 * An elliptical arc as cubics, at most a quarter turn each. It joins
		 * the open sub-path by a line unless move is set or none is open.
		 */
		private void arc(double cx, double cy, double rx, double ry, double start, double sweep, boolean move)
		{
			// The sine term is subtracted because angles run y up while the path runs y down.
			double sx = cx + rx * Math.cos(start);
			double sy = cy - ANGLE_SIGN * ry * Math.sin(start);
			if (!move && open)
				lineTo(sx, sy);
			else
				moveTo(sx, sy);
			// A zero sweep leaves only the start point.
			if (sweep == 0) return;
			// The 1e-9 keeps an exact quarter turn from becoming two segments by rounding; a full
			// turn uses four.
			int segments = (int) Math.ceil(Math.abs(sweep) / (Math.PI / 2) - 1e-9);
			double d = sweep / segments;
			// The usual tangent length for a cubic spanning angle d, about 0.5523 for a quarter
			// turn.
			double k = (4d / 3) * Math.tan(d / 4);
			double t0 = start;
			for (int i = 0; i < segments; i++)
			{
				double t1 = t0 + d;
				double x0 = cx + rx * Math.cos(t0), y0 = cy - ANGLE_SIGN * ry * Math.sin(t0);
				double x1 = cx + rx * Math.cos(t1), y1 = cy - ANGLE_SIGN * ry * Math.sin(t1);
				// The angle derivatives at each end, scaled by k, give the control-point offsets.
				double dx0 = -rx * Math.sin(t0), dy0 = -ANGLE_SIGN * ry * Math.cos(t0);
				double dx1 = -rx * Math.sin(t1), dy1 = -ANGLE_SIGN * ry * Math.cos(t1);
				curveTo(x0 + k * dx0, y0 + k * dy0, x1 - k * dx1, y1 - k * dy1, x1, y1);
				t0 = t1;
			}
		}

	}

	/**
	 * The text rectangle: the first field of textboxrect, evaluated and
	 * mapped to points; the whole frame when absent, empty or short.
	 */
	static Rectangle2D.Double textRectangle(String textboxrect, long[] f, Integer[] adj, Space space)
	{
		Rectangle2D.Double whole = new Rectangle2D.Double(0, 0, space.w, space.h);
		if (textboxrect == null || textboxrect.trim().isEmpty())
			return whole;
		// Only the text before the first ';' is read: "0,0,100,100;10,10,90,90" uses 0,0,100,100.
		// Its values can use @n and #n, and those past the fourth are ignored.
		String first = textboxrect.split(";")[0];
		long[] v = values(first, f, adj, space);
		if (v.length < 4) return whole;
		double[] pts = { v[0], v[1], v[2], v[3] };
		space.map(pts, 0);
		space.map(pts, 2);
		// Corners are mapped separately and then ordered, so reversed corners still give a
		// non-negative width and height.
		return new Rectangle2D.Double(Math.min(pts[0], pts[2]), Math.min(pts[1], pts[3]),
				Math.abs(pts[2] - pts[0]), Math.abs(pts[3] - pts[1]));
	}

	/**
	 * Splits a path into its sub-paths, dropping those that draw nothing.
	 */
	public static List<Path2D.Double> subPaths(Path2D path)
	{
		// A sub-path counts only if a line or curve follows its move; a lone move, or a move then
		// a close, is dropped. Pieces get Path2D.Double's default winding rule, not the source's.
		List<Path2D.Double> out = new ArrayList<Path2D.Double>();

		Path2D.Double current = null;
		boolean drawn = false;
		double[] c = new double[6];
		for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next())
		{
			switch (it.currentSegment(c))
			{
				case PathIterator.SEG_MOVETO:
					// A Path2D always begins with a move, so current is set before any segment
					// uses it; segments after a close with no new move continue the same piece.
					if (current != null && drawn) out.add(current);
					current = new Path2D.Double();
					current.moveTo(c[0], c[1]);
					drawn = false;
					break;
				case PathIterator.SEG_LINETO:
					current.lineTo(c[0], c[1]);
					drawn = true;
					break;
				case PathIterator.SEG_QUADTO:
					current.quadTo(c[0], c[1], c[2], c[3]);
					drawn = true;
					break;
				case PathIterator.SEG_CUBICTO:
					current.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
					drawn = true;
					break;
				case PathIterator.SEG_CLOSE:
					current.closePath();
					break;
				default:
					break;
			}
		}
		if (current != null && drawn) out.add(current);

		return out;
	}

}
