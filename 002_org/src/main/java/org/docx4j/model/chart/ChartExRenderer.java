package org.docx4j.model.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.docx4j.model.color.ThemeColors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Draws chartex charts (histogram, Pareto, box-and-whisker, waterfall,
 * funnel, treemap, sunburst and the like).
 *
 * <p>An implementation is found on the classpath, or set with
 * {@link #setRenderer}; without one, chartex charts are output as their
 * Fallback picture.
 */
public interface ChartExRenderer {
    /**
     * Tells whether the chart can be drawn with this theme; toImage draws nothing unless it says
     * so.
     */
    abstract ChartRenderCheck check(ChartExModel  chart, ThemeColors theme);

    
    void draw(ChartExModel chart, ThemeColors theme, ChartFonts fonts,
              double width, double height, Graphics2D g);

    
    Document toSvg(ChartExModel chart, ThemeColors theme, ChartFonts fonts,
                 double width, double height);

    default BufferedImage toImage(ChartExModel chart, ThemeColors theme,
                                final ChartFonts fonts, double width, double height, double dpi) {
        // Returns null, not an empty image, when the check refuses the chart.
        if (!check(chart, theme).isDrawn()) {
            return null;
        }
        return Renderers.picture(width, height, dpi, g -> draw(chart, theme, fonts, width, height, g));
    }

    // -----------------------------------------------------------------
    // The registry: found once on the classpath, or set.
    // -----------------------------------------------------------------


    final class Holder {
        private Holder() {
        }
        static final Logger log = LoggerFactory.getLogger(ChartExRenderer.class);
        /**
         * Both fields are volatile so getRenderer's unlocked first read sees a complete update.
         */
        static volatile ChartExRenderer renderer;
        static volatile boolean resolved;
    }

    /**
     * The renderer on the classpath, or {@code null}. Looked up once,
     * unless one was set with {@link #setRenderer}.
     */
    static ChartExRenderer getRenderer() {
        // Double-checked: renderer is written before resolved, so a thread seeing resolved true
        // also sees the renderer.
        if (!Holder.resolved) {
            synchronized (Holder.class) {
                if (!Holder.resolved) {
                    ChartExRenderer found = Renderers.first(ChartExRenderer.class, Holder.log);
                    if (found == null) {
                        Holder.log.debug("No ChartExRenderer on the classpath; chartex charts are drawn as their Fallback.");
                    }
                    // A null result is remembered too; the classpath is not searched again.
                    Holder.renderer = found;
                    Holder.resolved = true;
                }
            }
        }
        return Holder.renderer;
    }

    
    /**
     * Marks the lookup as done, so a renderer set here, even null, is never replaced by a
     * classpath search.
     */
    static void setRenderer(ChartExRenderer r) {
        synchronized (Holder.class) {
            Holder.renderer = r;
            Holder.resolved = true;
        }
    }
}
