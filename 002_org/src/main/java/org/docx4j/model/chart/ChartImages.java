package org.docx4j.model.chart;

import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.docx4j.XmlUtils;
import org.docx4j.fonts.FontFallback;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.apache.poi.util.Dimension2DDouble;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes a chart part into an image: the DrawingML {@code c:chart} drawing
 * through {@link ChartRenderer}, and the {@code cx:} one through
 * {@link ChartExRenderer}, whichever is on the classpath.
 */
@SuppressWarnings({ "PMD.GuardLogStatement" })
public final class ChartImages {

	private static final Logger log = LoggerFactory.getLogger(ChartImages.class);

	private ChartImages() {
	}

	/**
	 * Can the picture be produced?
	 *
	 * @param chart The chart part at hand, either flavour.
	 * @return The renderer's verdict, or a refusal naming why the part cannot
	 * be drawn at all.
	 * @throws Docx4JException The part could not be read.
	 */
	public static ChartRenderCheck check(final ChartRef chart) throws Docx4JException {

		// A missing part or a missing renderer is answered as a refusal rather than thrown, so
		// callers can ask before drawing; only reading the part throws.
		final String why = unrenderable(chart);
		if (why != null) {
			return ChartImages.refused(why);
		}
		return Drawn.of(chart)
				.check();
	}

	/**
	 * The part's size, in points, at 96 dots per inch.
	 *
	 * @param chart The chart part at hand, either flavour, or {@code null}.
	 * @return Its size, or {@code null}.
	 */
	public static Dimension2D getSize(final ChartRef chart) {
		return getSize(chart, 96);
	}

	/**
	 * The part's size, in points: from its own extent where that is positive,
	 * otherwise as its anchor gives it at {@code dpi} dots per inch.
	 *
	 * @param chart The chart part at hand, either flavour, or {@code null}.
	 * @param dpi Dots per inch.
	 * @return Its size, or {@code null}.
	 */
	public static Dimension2D getSize(final ChartRef chart, final double dpi) {

		if (chart == null) {
			return null;
		}
		// Both extents must be present and positive; a null or zero width or height falls through
		// to the anchor, so a part with no extent of its own is still sized.
		if (chart.getWidth() != null && chart.getHeight() != null && chart.getWidth() > 0L
				&& chart.getHeight() > 0L) {
			// Extents are in EMU, 12700 to the point: a width of 5486400 EMU gives 432 points.
			return new Dimension2DDouble((double) chart.getWidth() / ChartImages.EMU_PER_PT,
					(double) chart.getHeight() / ChartImages.EMU_PER_PT);
		}
		// Only the anchor path depends on dpi; the extent path ignores it.
		return ChartAnchorSize.of(chart, dpi);
	}

	/**
	 * The chart as SVG at its size in the anchor.
	 *
	 * @param chart As at {@link #check}.
	 * @return The SVG {@link Document}.
	 * @throws Docx4JException The part cannot be drawn, has no size, or the
	 * renderer drew nothing.
	 */
	public static Document toSvg(final ChartRef chart) throws Docx4JException {

		// Throws rather than returning null, so the width and height read below are never taken
		// from a null size.
		final Dimension2D size = ChartImages.size(chart);
		return ChartImages.toSvg(chart, size.getWidth(), size.getHeight());
	}

	/**
	 * As {@link #toSvg(ChartRef)} at a size given by the caller.
	 *
	 * @param chart As at {@link #check}.
	 * @param widthPt The SVG's width, in points.
	 * @param heightPt The SVG's height, in points.
	 * @return The SVG {@link Document}, the chart drawn at that size.
	 * @throws Docx4JException As at {@link #toSvg(ChartRef)}.
	 */
	public static Document toSvg(final ChartRef chart, final double widthPt, final double heightPt)
			throws Docx4JException {

		final Drawn d = ChartImages.drawable(chart);
		// The same fonts object is used to draw and then to add fallback faces, so the faces
		// appended match those the renderer measured with.
		final ChartFonts fonts = ChartFonts.of(chart.getHost());
		final Document svg = d.toSvg(fonts, widthPt, heightPt);
		if (svg == null) {
			throw new Docx4JException("The chart " + chart.getName() + " couldn't be drawn as SVG");
		}
		// Fallback faces are added after drawing, to the finished tree, so they change only how a
		// viewer picks fonts and not the layout already computed.
		ChartImages.documentFaces(svg.getDocumentElement(), fonts);
		return svg;
	}

	/**
	 * As {@link #toSvg(ChartRef)}, writing the SVG to a stream.
	 *
	 * @param chart As at {@link #check}.
	 * @param out The stream to write the SVG to.
	 * @throws Docx4JException As at {@link #toSvg(ChartRef)}.
	 */
	public static void writeSvg(final ChartRef chart, final OutputStream out) throws Docx4JException {
		ChartImages.write(ChartImages.toSvg(chart), out);
	}

	/**
	 * As {@link #toSvg(ChartRef, double, double)}, writing the SVG to a stream
	 * at a size given by the caller.
	 *
	 * @param chart As at {@link #check}.
	 * @param widthPt The SVG's width, in points.
	 * @param heightPt The SVG's height, in points.
	 * @param out The stream to write the SVG to.
	 * @throws Docx4JException As at {@link #toSvg(ChartRef, double, double)}.
	 */
	public static void writeSvg(final ChartRef chart, final double widthPt, final double heightPt,
			final OutputStream out) throws Docx4JException {
		ChartImages.write(ChartImages.toSvg(chart, widthPt, heightPt), out);
	}

	/**
	 * The chart as a bitmap at its size in the anchor and {@code dpi} dots per
	 * inch.
	 *
	 * @param chart As at {@link #check}.
	 * @param dpi The rasterisation resolution, in dots per inch.
	 * @return The {@link BufferedImage}.
	 * @throws Docx4JException As at {@link #toSvg(ChartRef)}.
	 */
	public static BufferedImage toImage(final ChartRef chart, final double dpi) throws Docx4JException {

		final Dimension2D size = ChartImages.size(chart);
		return ChartImages.toImage(chart, size.getWidth(), size.getHeight(), dpi);
	}

	/**
	 * As {@link #toImage(ChartRef, double)} at a size given by the caller.
	 *
	 * @param chart As at {@link #check}.
	 * @param widthPt The image's width, in points.
	 * @param heightPt The image's height, in points.
	 * @param dpi The rasterisation resolution, in dots per inch.
	 * @return The {@link BufferedImage}: the part drawn at that size.
	 * @throws Docx4JException As at {@link #toSvg(ChartRef)}.
	 */
	public static BufferedImage toImage(final ChartRef chart, final double widthPt, final double heightPt,
			final double dpi) throws Docx4JException {

		final Drawn d = ChartImages.drawable(chart);
		final BufferedImage image = d.toImage(ChartFonts.of(chart.getHost()), widthPt, heightPt, dpi);
		if (image == null) {
			throw new Docx4JException("The chart " + chart.getName() + " couldn't be drawn");
		}
		return image;
	}

	/**
	 * The chart as PNG bytes at its size in the anchor and {@code dpi} dots
	 * per inch.
	 *
	 * @param chart As at {@link #check}.
	 * @param dpi The rasterisation resolution, in dots per inch.
	 * @return The PNG bytes.
	 * @throws Docx4JException As at {@link #toSvg(ChartRef)}.
	 */
	public static byte[] toPng(final ChartRef chart, final double dpi) throws Docx4JException {

		// The PNG is built fully in memory; a failure throws before any bytes are returned.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ChartImages.writePng(chart, dpi, out);
		return out.toByteArray();
	}

	/**
	 * As {@link #toPng(ChartRef, double)}, writing the PNG to a stream.
	 *
	 * @param chart As at {@link #check}.
	 * @param dpi The rasterisation resolution, in dots per inch.
	 * @param out The stream to write the PNG to.
	 * @throws Docx4JException As at {@link #toPng(ChartRef, double)}.
	 */
	public static void writePng(final ChartRef chart, final double dpi, final OutputStream out)
			throws Docx4JException {
		ChartImages.png(ChartImages.toImage(chart, dpi), out);
	}

	/**
	 * As {@link #toPng(ChartRef, double)}, writing the PNG to a stream at a
	 * size given by the caller.
	 *
	 * @param chart As at {@link #check}.
	 * @param widthPt The image's width, in points.
	 * @param heightPt The image's height, in points.
	 * @param dpi The rasterisation resolution, in dots per inch.
	 * @param out The stream to write the PNG to.
	 * @throws Docx4JException As at {@link #toPng(ChartRef, double)}.
	 */
	public static void writePng(final ChartRef chart, final double widthPt, final double heightPt,
			final double dpi, final OutputStream out) throws Docx4JException {
		ChartImages.png(ChartImages.toImage(chart, widthPt, heightPt, dpi), out);
	}

	/**
	 * The chart as SVG, or {@code null} where the part keeps its box: no
	 * renderer for it, a refused check, or a failure while drawing.
	 *
	 * @param chart A chart part, or {@code null}.
	 * @param widthPt The SVG's width, in points.
	 * @param heightPt The SVG's height, in points.
	 * @return The SVG {@link Document}; or {@code null} — the part kept as it
	 * stands.
	 */
	static Document svg(final ChartRef chart, final double widthPt, final double heightPt) {

		// Without a renderer for the plain flavour this returns null without logging; the chartEx
		// flavour goes on to the check so its notice is logged.
		if (chart != null && (chart.isChartEx() || ChartRenderer.getRenderer() != null)) {
			final String why = ChartImages.unrenderable(chart);
			if (why != null) {
				ChartImages.log.info("The chart " + chart.getName() + " keeps its box: " + why);
				return null;
			}
			// Every failure from here on is logged and turned into null, so a caller converting a
			// whole document keeps the part's box instead of aborting.
			try {
				final Drawn d = Drawn.of(chart);
				final ChartRenderCheck check = d.check();
				if (!check.isDrawn()) {
					ChartImages.log.info("The chart " + chart.getName() + " keeps its box: " + check);
					return null;
				}
				// A simplified drawing is still returned; it is only logged.
				if (check.isSimplified()) {
					ChartImages.log.info("The chart " + chart.getName() + " is " + check);
				}
				final ChartFonts fonts = ChartFonts.of(chart.getHost());
				final Document svg = d.toSvg(fonts, widthPt, heightPt);
				// A renderer may return null without throwing; that null is passed on as "keep the
				// box".
				if (svg != null) {
					documentFaces(svg.getDocumentElement(), fonts);
				}
				return svg;
			} catch (final Exception e) {
				ChartImages.log.warn("The chart " + chart.getName() + " keeps its box: " + e.getMessage(), e);
				return null;
			}
		}
		return null;
	}

	/**
	 * The chart as a bitmap, or {@code null} where it cannot be drawn.
	 *
	 * @param chart A chart part, or {@code null}.
	 * @param widthPt The image's width, in points.
	 * @param heightPt The image's height, in points.
	 * @param dpi The rasterisation resolution, in dots per inch.
	 * @return The rasterised part; or {@code null} — the part kept as it stands.
	 */
	static BufferedImage image(final ChartRef chart, final double widthPt, final double heightPt,
			final double dpi) {
		// Unlike svg, a refused check or missing renderer also ends here as null, since drawable
		// throws for those.
		try {
			final Drawn d = ChartImages.drawable(chart);
			return d.toImage(ChartFonts.of(chart.getHost()), widthPt, heightPt, dpi);
		} catch (final Exception e) {
			ChartImages.log.warn("The chart " + (chart == null ? "" : chart.getName())
					+ " couldn't be drawn as a picture: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Appends, to every {@code font-family} in the SVG tree under {@code e},
	 * the faces the chart's fonts map that family to, then a generic family
	 * where one can be told.
	 *
	 * @param e The element to start from.
	 * @param fonts The chart's fonts.
	 */
	private static void documentFaces(final Element e, final ChartFonts fonts) {

		// getAttribute gives an empty string, not null, where the attribute is absent, so the
		// empty test covers both.
		final String family = e.getAttribute("font-family");
		if (!family.isEmpty()) {
			// The map is keyed by the bare name, without quotes or padding.
			final String awt = family.replace("'", "").replace("\"", "").trim();
			final Set<String> faces = fonts.facesByFamily()
					.get(awt);
			if (faces != null && !faces.isEmpty()) {
				final StringBuilder b = new StringBuilder(family);
				FontFallback.FontClass c = FontFallback.FontClass.UNKNOWN;
				// Faces are sorted so the written list is the same from run to run whatever order
				// the set holds.
				for (final String f : new TreeSet<>(faces)) {
					b.append(", '")
							.append(f)
							.append("'");
					// The generic family comes from the first face, in sorted order, that can be
					// classed; the family itself is tried only when none can.
					if (c == FontFallback.FontClass.UNKNOWN) {
						c = FontFallback.classOf(f);
					}
				}
				if (c == FontFallback.FontClass.UNKNOWN) {
					c = FontFallback.classOf(awt);
				}
				final String generic = c == FontFallback.FontClass.SERIF ? "serif"
						: c == FontFallback.FontClass.SANS ? "sans-serif"
						: c == FontFallback.FontClass.MONO ? "monospace" : null;
				if (generic != null) {
					b.append(", ")
							.append(generic);
				}
				e.setAttribute("font-family", b.toString());
			}
		}
		// Every descendant is visited, since font-family may sit on any nested text element, not
		// only the root.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof final Element el) {
				documentFaces(el, fonts);
			}
		}
	}

	/**
	 * A chart part resolved to the renderer it belongs to — c:chart versus
	 * cx:chart — so the entries' check and picture have one spelling.
	 */
	private abstract static class Drawn {

		/** The flavour's own answer to {@link ChartImages#check}. */
		abstract ChartRenderCheck check();

		/** The flavour's own picture as SVG. */
		abstract Document toSvg(ChartFonts fonts, double widthPt, double heightPt);

		/** The flavour's own picture as a bitmap. */
		abstract BufferedImage toImage(ChartFonts fonts, double widthPt, double heightPt, double dpi);

		/** Reads the part and binds it to its flavour's renderer. */
		static Drawn of(final ChartRef chart) throws Docx4JException {
			// The theme is read once and shared by the check and both pictures.
			final ThemeColors theme = chart.getHostTheme();
			if (chart.isChartEx()) {
				// This renderer may be null here; callers go through unrenderable first, which
				// refuses the part in that case.
				final ChartExRenderer renderer = ChartExRenderer.getRenderer();
				// The mapping is read once, up front.
				final ChartExModel model = chart.readChartEx();
				return new Drawn() {
					@Override
					ChartRenderCheck check() {
						return renderer.check(model, theme);
					}

					@Override
					Document toSvg(final ChartFonts fonts, final double widthPt, final double heightPt) {
						return renderer.toSvg(model, theme, fonts, widthPt, heightPt);
					}

					@Override
					BufferedImage toImage(final ChartFonts fonts, final double widthPt, final double heightPt,
							final double dpi) {
						return renderer.toImage(model, theme, fonts, widthPt, heightPt, dpi);
					}
				};
			}
			final ChartRenderer renderer = ChartRenderer.getRenderer();
			// The mapping is read once, up front.
			final ChartModel model = chart.read();
			return new Drawn() {
				@Override
				ChartRenderCheck check() {
					return renderer.check(model, theme);
				}

				@Override
				Document toSvg(final ChartFonts fonts, final double widthPt, final double heightPt) {
					return renderer.toSvg(model, theme, fonts, widthPt, heightPt);
				}

				@Override
				BufferedImage toImage(final ChartFonts fonts, final double widthPt, final double heightPt,
						final double dpi) {
					return renderer.toImage(model, theme, fonts, widthPt, heightPt, dpi);
				}
			};
		}
	}

	/** The part checked, then resolved to its drawing — or the failure the call holds. */
	private static Drawn drawable(final ChartRef chart) throws Docx4JException {

		// The null and renderer checks come first so Drawn.of never sees a null part or a null
		// renderer.
		final String why = ChartImages.unrenderable(chart);
		if (why != null) {
			throw new Docx4JException(
					("The chart " + (chart == null ? "" : chart.getName()) + " can't be drawn: " + why));
		}
		final Drawn d = Drawn.of(chart);
		final ChartRenderCheck check = d.check();
		// A check that refuses is thrown, unlike in svg, which returns null for the same case.
		if (!check.isDrawn()) {
			throw new Docx4JException("The chart " + chart.getName() + " can't be drawn: " + check);
		}
		if (check.isSimplified()) {
			ChartImages.log.info("The chart " + chart.getName() + " is " + check);
		}
		return d;
	}

	/**
	 * Why the part cannot be drawn at all: no part, or no renderer for its
	 * flavour on the classpath.
	 *
	 * @return The reason, or {@code null} where a renderer is in place.
	 */
	private static String unrenderable(final ChartRef chart) {

		if (chart == null) {
			return "no chart";
		}
		if (chart.isChartEx()) {
			if (ChartExRenderer.getRenderer() == null) {
				return ChartExNotice.notDrawn(chart);
			}
		} else if (ChartRenderer.getRenderer() == null) {
			return "no chart renderer on the classpath (add docx4j-chart-render)";
		}
		return null;
	}

	/** A refused part: the check carrying the reason alone. */
	private static ChartRenderCheck refused(final String why) {
		// The second argument is left null; the reason list alone carries the refusal.
		return new ChartRenderCheck(Collections.singletonList(why), null);
	}

	/** The anchored size, or the reason the call cannot be answered without one. */
	private static Dimension2D size(final ChartRef chart) throws Docx4JException {

		final Dimension2D size = ChartImages.getSize(chart);
		if (size == null) {
			throw new Docx4JException(
					"The chart " + (chart == null ? "" : chart.getName()) + " has no size in its anchor: give one");
		}
		return size;
	}

	private static void write(final Document svg, final OutputStream out) throws Docx4JException {
		try {
			final Transformer t = XmlUtils.getTransformerFactory()
					.newTransformer();
			// UTF-8 is set explicitly so the written SVG does not depend on the transformer's
			// default encoding.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(svg), new StreamResult(out));
		} catch (final Exception e) {
			throw new Docx4JException("Couldn't write the chart's SVG: " + e.getMessage(), e);
		}
	}

	private static void png(final BufferedImage image, final OutputStream out) throws Docx4JException {
		try {
			// The boolean result of ImageIO.write is not checked, so a missing PNG writer would go
			// unreported.
			ImageIO.write(image, "png", out);
		} catch (final IOException e) {
			throw new Docx4JException("Couldn't write the chart's PNG: " + e.getMessage(), e);
		}
	}

	private static final double EMU_PER_PT = 12700.0;
}
