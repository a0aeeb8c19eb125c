package org.docx4j.model.chart;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notices about chartex charts that are output as their saved picture or
 * not drawn at all. Each situation is counted; the first occurrence is
 * logged as a warning, later ones at debug level.
 */
public final class ChartExNotice {
    private static final Logger log = LoggerFactory.getLogger(ChartExNotice.class);

    public static final String PRODUCT = "Docx4j Enterprise ChartEx";
    public static final String URL = "https://www.vendor.example/";

    /** The situations counted process-wide; each is warned about once. */
    public enum Situation {
        /**
         * A chartex chart is output as its saved picture, which may not
         * reflect changes made to its data since Office made it.
         */
        FALLBACK_DRAWN,
        /** A chartex chart cannot be drawn. */
        NOT_DRAWN
    }

    /**
     * Process-wide counts shared across all documents; guarded by the class lock of the
     * synchronized methods.
     */
    private static final Map<Situation, Integer> fired = new EnumMap<>(Situation.class);

    private ChartExNotice() {
    }

    /** How many times a situation occurred (zero until it has). */
    public static synchronized int count(Situation s) {
        Integer n = fired.get(s);
        return n == null ? 0 : n.intValue();
    }

    /** Forget all counted occurrences. */
    public static synchronized void reset() {
        fired.clear();
    }

    /** Count the occurrence; true the FIRST time, false after. */
    private static synchronized boolean first(Situation s) {
        // Nested call to count is fine, as the class lock is reentrant.
        int n = count(s) + 1;
        fired.put(s, Integer.valueOf(n));
        return n == 1;
    }

    // -----------------------------------------------------------------
    // the chart's kind, by its layout
    // -----------------------------------------------------------------

    /**
     * The chart's kind, from the layouts of its series. Mixed clustered
     * column + Pareto line series read as a Pareto chart. Never null.
     */
    public static String kind(ChartExModel model) {
        // An empty or unreadable model falls back to a generic name.
        if (model == null || model.getSeries() == null || model.getSeries().isEmpty()) {
            return "chartex chart";
        }
        boolean histogram = false;
        boolean pareto = false;
        // The first series with a layout decides the kind, except for the Pareto case.
        String first = null;
        for (ChartExModel.Series s : model.getSeries()) {
            String layout = s.getLayout();
            if (layout == null) {
                continue;
            }
            if (first == null) {
                first = layout;
            }
            if ("clusteredColumn".equals(layout)) {
                histogram = true;
            }
            if ("paretoLine".equals(layout)) {
                pareto = true;
            }
        }
        // Checked before the switch so a histogram series listed first still gives "Pareto chart".
        if (histogram && pareto) {
            return "Pareto chart";
        }
        if (first == null) {
            return "chartex chart";
        }
        switch (first) {
            case "clusteredColumn":
                return "histogram";
            case "paretoLine":
                return "Pareto chart";
            case "boxWhisker":
                return "box and whisker chart";
            case "regionMap":
                return "map";
            case "waterfall":
                return "waterfall chart";
            case "funnel":
                return "funnel chart";
            case "treemap":
                return "treemap";
            case "sunburst":
                return "sunburst";
            default:
                return layout(first); // an unlisted layout: name it
        }
    }

    private static String layout(String layout) {
        return layout + " chart";
    }

    /** Whether the chart is a region map. */
    public static boolean isRegionMap(ChartExModel model) {
        // Compares against the text kind returns for "regionMap"; changing that label changes this
        // test.
        return "map".equals(kind(model));
    }

    /**
     * The chart's model, or {@code null} when it cannot be read.
     */
    private static ChartExModel modelOf(ChartRef ref) {
        try {
            // Any failure to read gives null, which kind() and isRegionMap() accept.
            return ref.readChartEx();
        } catch (Exception e) {
            log.debug("The chart " + ref.getName() + " could not be read: " + e);
            return null;
        }
    }

    // -----------------------------------------------------------------
    // the two notices
    // -----------------------------------------------------------------

    /**
     * The chart is output as the picture Office saved with it (its
     * Fallback). For a region map this is only logged at debug level.
     *
     * @param ref the chartex chart
     */
    public static void fallbackDrawn(ChartRef ref) {
        if (ref == null) {
            return;
        }
        ChartExModel model = modelOf(ref);
        String partName = ref.getChartPart() == null ? ref.getName() : ref.getChartPart().getPartName().getName();
        // Region maps return before first(), so they are never counted.
        if (isRegionMap(model)) {
            log.debug("The map " + partName
                    + " is output as the picture Office saved with it "
                    + "(its mc:Fallback); no renderer draws a region map.");
            return;
        }
        String message = "The " + kind(model) + " " + partName
                + " is output as the picture Office saved with it (its"
                + " mc:Fallback), which won't show changes made to its data"
                + " outside Office. " + PRODUCT + " draws these charts from their data: "
                + URL;
        if (first(Situation.FALLBACK_DRAWN)) {
            log.warn(message);
        } else {
            log.debug(message);
        }
    }

    /**
     * A chartex chart that will not be drawn.
     *
     * @param ref      the chart
     * @return the sentence that stands in the chart's place
     */
    public static String notDrawn(ChartRef ref) {
        // Unlike fallbackDrawn, a null ref is not checked here and throws.
        ChartExModel model = modelOf(ref);
        String partName = ref.getChartPart() == null ? ref.getName() : ref.getChartPart().getPartName().getName();
        if (isRegionMap(model)) {
            // Region maps return before first(), so they are never counted or logged here.
            return "a region map (" + partName
                    + "), which no renderer draws";
        }
        String reason = "a " + kind(model) + " (" + partName
                + ") and no chartex renderer on the classpath; "
                + PRODUCT + " draws, edits and creates these charts: " + URL;
        if (first(Situation.NOT_DRAWN)) {
            log.warn("The chart " + partName + " can't be drawn: " + reason);
        } else {
            log.debug("The chart " + partName + " can't be drawn: " + reason);
        }
        return reason;
    }
}
