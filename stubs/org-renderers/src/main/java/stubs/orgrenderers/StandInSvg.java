/*
 * Stand-in renderer support, not a real renderer: builds the plain svg the stand-in renderers
 * return (a box, a title and one outline per series).
 */
package stubs.orgrenderers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The box, title and series outlines of a stand-in drawing, as svg or on a Graphics2D. */
final class StandInSvg {

	static final String SVG_NS = "http://www.w3.org/2000/svg";

	private StandInSvg() {
	}

	/** An svg of the size in points: its frame, the title at the top, each series as a polyline of its values. */
	static Document svg(double width, double height, String title, List<double[]> series) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document d = f.newDocumentBuilder().newDocument();
			Element svg = d.createElementNS(SVG_NS, "svg");
			svg.setAttribute("width", num(width) + "pt");
			svg.setAttribute("height", num(height) + "pt");
			svg.setAttribute("viewBox", "0 0 " + num(width) + " " + num(height));
			d.appendChild(svg);
			Element box = d.createElementNS(SVG_NS, "rect");
			box.setAttribute("x", "0.5");
			box.setAttribute("y", "0.5");
			box.setAttribute("width", num(Math.max(0, width - 1)));
			box.setAttribute("height", num(Math.max(0, height - 1)));
			box.setAttribute("fill", "none");
			box.setAttribute("stroke", "black");
			svg.appendChild(box);
			if (title != null) {
				Element t = d.createElementNS(SVG_NS, "text");
				t.setAttribute("x", num(width / 2));
				t.setAttribute("y", "14");
				t.setAttribute("text-anchor", "middle");
				t.setTextContent(title);
				svg.appendChild(t);
			}
			for (double[] values : series) {
				Element p = d.createElementNS(SVG_NS, "polyline");
				StringBuilder b = new StringBuilder();
				double[][] pts = points(values, width, height);
				for (double[] pt : pts) b.append(num(pt[0])).append(',').append(num(pt[1])).append(' ');
				p.setAttribute("points", b.toString().trim());
				p.setAttribute("fill", "none");
				p.setAttribute("stroke", "black");
				svg.appendChild(p);
			}
			return d;
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The same drawing on a graphics context. */
	static void draw(Graphics2D g, double width, double height, String title, List<double[]> series) {
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(1f));
		g.draw(new Rectangle2D.Double(0.5, 0.5, Math.max(0, width - 1), Math.max(0, height - 1)));
		if (title != null) g.drawString(title, (float) (width / 2 - g.getFontMetrics().stringWidth(title) / 2.0), 14f);
		for (double[] values : series) {
			Path2D.Double p = new Path2D.Double();
			double[][] pts = points(values, width, height);
			for (int i = 0; i < pts.length; i++) {
				if (i == 0) p.moveTo(pts[i][0], pts[i][1]);
				else p.lineTo(pts[i][0], pts[i][1]);
			}
			g.draw(p);
		}
	}

	/** Values spread over the box below the title, scaled between their least and greatest. */
	private static double[][] points(double[] values, double width, double height) {
		double min = 0, max = 0;
		for (double v : values) {
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		double span = max - min == 0 ? 1 : max - min;
		double top = 20, bottom = height - 10, left = 10, right = width - 10;
		double[][] pts = new double[values.length][];
		for (int i = 0; i < values.length; i++) {
			double x = values.length == 1 ? (left + right) / 2 : left + (right - left) * i / (values.length - 1);
			pts[i] = new double[] { x, bottom - (bottom - top) * (values[i] - min) / span };
		}
		return pts;
	}

	static String num(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}
}
