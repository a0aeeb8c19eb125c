package org.docx4j.model.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.docx4j.model.color.ThemeColors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The extension point that draws a {@link ChartModel} to 2D graphics, to SVG or to a picture.
 *
 * <p>{@link #draw} paints onto a {@link Graphics2D} the caller supplies. Absent a renderer,
 * {@link #getRenderer()} returns {@code null} and a chart keeps its box. Register one
 * explicitly via {@link #setRenderer} to bypass discovery.
 */
public interface ChartRenderer {

	/**
	 * Whether and how this renderer will draw the chart.
	 *
	 * @param chart the chart model to be drawn.
	 * @param theme the theme context.
	 */
	ChartRenderCheck check(ChartModel chart, ThemeColors theme);

	/**
	 * Draw the chart onto the supplied graphics context within a
	 * {@code widthPt × heightPt} point area.
	 *
	 * @param chart   the chart model.
	 * @param theme   the theme context.
	 * @param fonts   the font resolver.
	 * @param widthPt the area width, in points.
	 * @param heightPt the area height, in points.
	 * @param g       the graphics context to draw onto.
	 */
	void draw(ChartModel chart, ThemeColors theme, ChartFonts fonts, double widthPt, double heightPt, Graphics2D g);

	/**
	 * The chart as an SVG {@link Document}.
	 *
	 * @param chart   the chart model.
	 * @param theme   the theme context.
	 * @param fonts   the font resolver.
	 * @param widthPt the intrinsic width, in points.
	 * @param heightPt the intrinsic height, in points.
	 */
	Document toSvg(ChartModel chart, ThemeColors theme, ChartFonts fonts, double widthPt, double heightPt);

	/**
	 * The chart as a picture at the requested device resolution, or {@code null} when the
	 * renderer {@linkplain #check declines} it.
	 *
	 * @param chart   the chart model.
	 * @param theme   the theme context.
	 * @param fonts   the font resolver.
	 * @param widthPt the intrinsic width, in points.
	 * @param heightPt the intrinsic height, in points.
	 * @param dpi     the target device resolution.
	 */
	default BufferedImage toImage(ChartModel chart, ThemeColors theme, ChartFonts fonts, double widthPt, double heightPt, double dpi) {
		// A declined chart yields null rather than a blank picture, so callers can keep the
		// chart's box.
		if (!check(chart, theme).isDrawn()) {
			return null;
		}
		// The painting is handed over as a callback, so the same draw code serves both this
		// picture and any caller's own graphics.
		return Renderers.picture(widthPt, heightPt, dpi, g -> draw(chart, theme, fonts, widthPt, heightPt, g));
	}

	// ------------------------------------------------------------------
	// Lookup and explicit override
	// ------------------------------------------------------------------

	/** Holder for the lazily resolved renderer. */
	final class Holder {
		private Holder() { }
		static final Logger log = LoggerFactory.getLogger(ChartRenderer.class);
		static volatile ChartRenderer renderer;
		/**
		 * Set only after the renderer field is written; both are volatile, so a reader who sees
		 * true also sees the renderer stored before it.
		 */
		static volatile boolean resolved;
	}

	/**
	 * @return the discovered renderer, or {@code null} when none is available. Looked up on
	 * first use unless a renderer was {@linkplain #setRenderer registered} before.
	 */
	static ChartRenderer getRenderer() {
		// Double-checked locking: the usual call reads one volatile flag and takes no lock, and
		// discovery runs at most once.
		if (!Holder.resolved) {
			synchronized (Holder.class) {
				if (!Holder.resolved) {
					ChartRenderer found = Renderers.first(ChartRenderer.class, Holder.log);
					// A missing renderer is a normal state, not an error, so it is logged only at
					// debug level.
					if (found == null) {
						Holder.log.debug("No ChartRenderer on the classpath; charts keep their box (add docx4j-chart-render).");
					}
					Holder.renderer = found;
					// Set even when nothing was found, so a null result is remembered and
					// discovery is not repeated on every call.
					Holder.resolved = true;
				}
			}
		}
		return Holder.renderer;
	}

	/**
	 * Replace the discovered renderer with the given one.
	 *
	 * @param r the renderer to use; pass {@code null} to force "no renderer available".
	 */
	static void setRenderer(ChartRenderer r) {
		// Taking the same lock as the lookup keeps a lookup already underway from overwriting this
		// renderer afterwards.
		synchronized (Holder.class) {
			Holder.renderer = r;
			// Marking the lookup done stops discovery from ever replacing an explicitly set
			// renderer, including a null one.
			Holder.resolved = true;
		}
	}
}
