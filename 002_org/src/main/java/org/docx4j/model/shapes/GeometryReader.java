/*
 * Converts a DrawingML custom geometry into a CustomGeometry plus its connection sites, and maps
 * path fill modes in both directions. A GeometryReader instance holds three running counters
 * (characters, guides, commands), so each call to read or adjustments starts a fresh reader and
 * its caps apply to that one geometry or list. readGeometry walks the adjust values, guides,
 * connection sites, text rectangle and paths in that order. Every string passes through text,
 * which rejects null with Bad and charges its length to the character budget, while guide and path
 * charge the guide and command counts.
 */
package org.docx4j.model.shapes;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.dml.CTAdjPoint2D;
import org.docx4j.dml.CTConnectionSite;
import org.docx4j.dml.CTCustomGeometry2D;
import org.docx4j.dml.CTGeomGuide;
import org.docx4j.dml.CTGeomGuideList;
import org.docx4j.dml.CTGeomRect;
import org.docx4j.dml.CTPath2D;
import org.docx4j.dml.CTPath2DArcTo;
import org.docx4j.dml.CTPath2DClose;
import org.docx4j.dml.CTPath2DCubicBezierTo;
import org.docx4j.dml.CTPath2DLineTo;
import org.docx4j.dml.CTPath2DMoveTo;
import org.docx4j.dml.CTPath2DQuadBezierTo;
import org.docx4j.dml.STPathFillMode;
import org.apache.poi.sl.draw.geom.AdjustPoint;
import org.apache.poi.sl.draw.geom.AdjustValue;
import org.apache.poi.sl.draw.geom.ArcToCommand;
import org.apache.poi.sl.draw.geom.ClosePathCommand;
import org.apache.poi.sl.draw.geom.Context;
import org.apache.poi.sl.draw.geom.CurveToCommand;
import org.apache.poi.sl.draw.geom.CustomGeometry;
import org.apache.poi.sl.draw.geom.Guide;
import org.apache.poi.sl.draw.geom.GuideIf;
import org.apache.poi.sl.draw.geom.LineToCommand;
import org.apache.poi.sl.draw.geom.MoveToCommand;
import org.apache.poi.sl.draw.geom.Path;
import org.apache.poi.sl.draw.geom.QuadToCommand;
import org.apache.poi.sl.usermodel.PaintStyle;

/**
 * {@code a:custGeom} as a {@link CustomGeometry}, capped.
 *
 * <p>
 * Missing values are rejected with {@link Bad}, and the amount of guide
 * text, the number of guides, paths and path commands are bounded, with
 * {@link OverLimit} thrown past them.
 */
final class GeometryReader {

	/**
	 * Characters of guide text, across the whole geometry.
	 */
	static final int MAX_TEXT= 1 << 20;

	/**
	 * Guides, adjust values included.
	 */
	static final int MAX_GUIDES= 1024;

	/**
	 * Paths in one geometry.
	 */
	static final int MAX_PATHS= 256;

	/**
	 * Across <em>all</em> the paths of one shape.
	 */
	static final int MAX_COMMANDS= 8192;

	/**
	 * The largest sweep an arc may have, in 60000ths of a degree.
	 */
	static final double MAX_SWEEP= 3.456E08;

	/**
	 * The largest coordinate accepted.
	 */
	static final double MAX_COORDINATE= 2.147483647E09;

	/**
	 * Both exceptions turn off suppression and stack traces, so throwing one costs only its
	 * message, which names what went over the limit.
	 */
	static final class OverLimit extends RuntimeException {
		private static final long serialVersionUID= 1L;
		OverLimit(String what) {
			super(what, null, false, false);
		}
	}

	/**
	 * Thrown for a required value that is missing or a point list of the wrong size.
	 */
	static final class Bad extends RuntimeException {
		private static final long serialVersionUID= 1L;
		Bad(String what) {
			super(what, null, false, false);
		}
	}

	/**
	 * A {@code cxn}, raw: its position and angle as guide text.
	 */
	static final class Site {
		/**
		 * Position and angle stay unevaluated guide text, and their lengths count against the
		 * character budget.
		 */
		final String x;
		final String y;
		final String ang;

		Site(String x, String y, String ang) {
			this.x= x;
			this.y= y;
			this.ang= ang;
		}
	}

	/**
	 * The connection sites are returned alongside the geometry because they are never added to the
	 * CustomGeometry here.
	 */
	static final class Read {
		final CustomGeometry geometry= new CustomGeometry();
		final List<Site> sites= new ArrayList<>();
	}

	/**
	 * An arc whose sweep must be a number no larger than {@link #MAX_SWEEP}.
	 */
	static final class BoundedArcTo extends ArcToCommand {
		@Override
		public void execute(Path2D.Double path, Context ctx) {
			// The sweep is guide text, so it can only be checked once the context evaluates it
			// while the path is built.
			double sweep= ctx.getValue(getSwAng());
			// The NaN test is needed because Math.abs(NaN) > MAX_SWEEP is false and would let NaN
			// through to ArcToCommand.
			if (Double.isNaN(sweep) || Math.abs(sweep) > MAX_SWEEP) {
				throw new OverLimit("an arc's sweep of " + sweep);
			}
			super.execute(path, ctx);
		}
	}

	/**
	 * Per-reader totals; text counts characters, guides counts adjust values and guides together,
	 * and commands counts across all paths.
	 */
	private int text;
	private int guides;
	private int commands;

	private GeometryReader() {
	}

	static Read read(CTCustomGeometry2D g) {
		return new GeometryReader().readGeometry(g);
	}

	/**
	 * A fresh reader caps this list by itself; a null list gives an empty map, and a duplicated
	 * name keeps the last guide with that name.
	 */
	static Map<String, GuideIf> adjustments(CTGeomGuideList avLst) {
		Map<String, GuideIf> found= new HashMap<>();
		if (avLst == null) {
			return found;
		}
		GeometryReader r= new GeometryReader();
		for (CTGeomGuide gd : avLst.getGd()) {
			Guide guide= new Guide();
			r.guide(gd, guide);
			found.put(guide.getName(), guide);
		}
		return found;
	}

	private Read readGeometry(CTCustomGeometry2D g) {
		Read read= new Read();
		CustomGeometry geom= read.geometry;
		// Adjust values are read before guides, so they use up the shared guide cap first: 1000
		// adjust values leave room for only 24 guides.
		if (g.getAvLst() != null) {
			for (CTGeomGuide gd : g.getAvLst().getGd()) {
				AdjustValue av= new AdjustValue();
				guide(gd, av);
				geom.addAdjustGuide(av);
			}
		}
		if (g.getGdLst() != null) {
			for (CTGeomGuide gd : g.getGdLst().getGd()) {
				Guide guide= new Guide();
				guide(gd, guide);
				geom.addGeomGuide(guide);
			}
		}
		if (g.getCxnLst() != null) {
			for (CTConnectionSite cxn : g.getCxnLst().getCxn()) {
				CTAdjPoint2D pos= cxn.getPos();
				// A site needs a position, and its x, y and angle are all required.
				if (pos == null) {
					throw new Bad("a connection site with no position");
				}
				read.sites.add(new Site(
						text(pos.getX(), "a connection site's x"),
						text(pos.getY(), "a connection site's y"),
						text(cxn.getAng(), "a connection site's angle")));
			}
		}
		CTGeomRect rect= g.getRect();
		// With no rect, the text bounds are never set here.
		if (rect != null) {
			geom.setTextBounds(
					text(rect.getL(), "the text rectangle's l"),
					text(rect.getT(), "the text rectangle's t"),
					text(rect.getR(), "the text rectangle's r"),
					text(rect.getB(), "the text rectangle's b"));
		}
		if (g.getPathLst() != null) {
			List<CTPath2D> paths= g.getPathLst().getPath();
			// The path count is checked before any path is read, so an oversized list fails
			// without any conversion work.
			if (paths.size() > MAX_PATHS) {
				throw new OverLimit(paths.size() + " paths");
			}
			for (CTPath2D p : paths) {
				geom.addPath(path(p));
			}
		}
		return read;
	}

	/**
	 * The counter goes up before the check, so the 1025th guide throws; its name and formula are
	 * both required and both charged to the character budget.
	 */
	private void guide(CTGeomGuide gd, Guide guide) {
		if (++guides > MAX_GUIDES) {
			throw new OverLimit("more than " + MAX_GUIDES + " guides");
		}
		guide.setName(text(gd.getName(), "a guide's name"));
		guide.setFmla(text(gd.getFmla(), "a guide's formula"));
	}

	private Path path(CTPath2D p) {
		Path path= new Path();
		path.setW(p.getW());
		path.setH(p.getH());
		path.setFill(fill(p.getFill()));
		path.setStroke(p.isStroke());
		path.setExtrusionOk(p.isExtrusionOk());
		// The command counter is a field, so it runs on across paths: two paths of 5000 commands
		// each fail at the 8193rd command, which is in the second path. Elements of any other type
		// are still counted but add nothing.
		for (Object o : p.getCloseOrMoveToOrLnTo()) {
			if (++commands > MAX_COMMANDS) {
				throw new OverLimit("more than " + MAX_COMMANDS + " path commands");
			}
			if (o instanceof CTPath2DMoveTo) {
				MoveToCommand cmd= new MoveToCommand();
				cmd.setPt(point(((CTPath2DMoveTo) o).getPt()));
				path.addCommand(cmd);
			} else if (o instanceof CTPath2DLineTo) {
				LineToCommand cmd= new LineToCommand();
				cmd.setPt(point(((CTPath2DLineTo) o).getPt()));
				path.addCommand(cmd);
			} else if (o instanceof CTPath2DArcTo) {
				CTPath2DArcTo a= (CTPath2DArcTo) o;
				BoundedArcTo cmd= new BoundedArcTo();
				cmd.setWR(text(a.getWR(), "an arc's wR"));
				cmd.setHR(text(a.getHR(), "an arc's hR"));
				cmd.setStAng(text(a.getStAng(), "an arc's stAng"));
				cmd.setSwAng(text(a.getSwAng(), "an arc's swAng"));
				path.addCommand(cmd);
			} else if (o instanceof CTPath2DQuadBezierTo) {
				List<CTAdjPoint2D> pts= ((CTPath2DQuadBezierTo) o).getPt();
				// Exactly two points are needed here, and three for a cubic; any other count is
				// rejected rather than padded or truncated.
				if (pts.size() != 2) {
					throw new Bad("a quadBezTo with " + pts.size() + " points");
				}
				QuadToCommand cmd= new QuadToCommand();
				cmd.setPt1(point(pts.get(0)));
				cmd.setPt2(point(pts.get(1)));
				path.addCommand(cmd);
			} else if (o instanceof CTPath2DCubicBezierTo) {
				List<CTAdjPoint2D> pts= ((CTPath2DCubicBezierTo) o).getPt();
				if (pts.size() != 3) {
					throw new Bad("a cubicBezTo with " + pts.size() + " points");
				}
				CurveToCommand cmd= new CurveToCommand();
				cmd.setPt1(point(pts.get(0)));
				cmd.setPt2(point(pts.get(1)));
				cmd.setPt3(point(pts.get(2)));
				path.addCommand(cmd);
			} else if (o instanceof CTPath2DClose) {
				path.addCommand(new ClosePathCommand());
			}
		}
		return path;
	}

	private AdjustPoint point(CTAdjPoint2D pt) {
		if (pt == null) {
			throw new Bad("a path command with no point");
		}
		AdjustPoint p= new AdjustPoint();
		p.setX(text(pt.getX(), "a point's x"));
		p.setY(text(pt.getY(), "a point's y"));
		return p;
	}

	/**
	 * Lengths are added before the check, so one string that carries the total past 1048576
	 * characters throws, while empty strings cost nothing. The message joins the label with
	 * "missing", for example "an arc's wR missing".
	 */
	private String text(String s, String what) {
		if (s == null) {
			throw new Bad(what + " missing");
		}
		text+= s.length();
		if (text > MAX_TEXT) {
			throw new OverLimit("more than " + MAX_TEXT + " characters of geometry");
		}
		return s;
	}

	static PaintStyle.PaintModifier fill(STPathFillMode mode) {
		// A null or unlisted mode falls back to NORM.
		if (mode == null) {
			return PaintStyle.PaintModifier.NORM;
		}
		switch (mode) {
		case NONE:
			return PaintStyle.PaintModifier.NONE;
		case LIGHTEN:
			return PaintStyle.PaintModifier.LIGHTEN;
		case LIGHTEN_LESS:
			return PaintStyle.PaintModifier.LIGHTEN_LESS;
		case DARKEN:
			return PaintStyle.PaintModifier.DARKEN;
		case DARKEN_LESS:
			return PaintStyle.PaintModifier.DARKEN_LESS;
		default:
			return PaintStyle.PaintModifier.NORM;
		}
	}

	/**
	 * The inverse of the method above: for NONE, LIGHTEN, LIGHTEN_LESS, DARKEN, DARKEN_LESS and
	 * NORM, converting in one direction and then back returns the mode you started with.
	 */
	static STPathFillMode fill(PaintStyle.PaintModifier mode) {
		if (mode == null) {
			return STPathFillMode.NORM;
		}
		switch (mode) {
		case NONE:
			return STPathFillMode.NONE;
		case LIGHTEN:
			return STPathFillMode.LIGHTEN;
		case LIGHTEN_LESS:
			return STPathFillMode.LIGHTEN_LESS;
		case DARKEN:
			return STPathFillMode.DARKEN;
		case DARKEN_LESS:
			return STPathFillMode.DARKEN_LESS;
		default:
			return STPathFillMode.NORM;
		}
	}
}
