package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of {@link ChartRenderer#check}: whether a chart can be drawn at all, and
 * whether the drawing departs from the source.
 *
 * <p>Any refusal reason means the chart is not drawn. A chart that is drawn may still list
 * {@link #getSimplified() simplifications}, the named departures from a faithful rendering.
 */
public final class ChartRenderCheck {

    private final List<String> refused;
    private final List<String> simplified;

    public ChartRenderCheck(List<String> refused, List<String> simplified) {
        // The list is copied before it is wrapped, so later changes to the caller's list never
        // reach this check; null is read as empty.
        this.refused = Collections.unmodifiableList(new ArrayList<>(refused == null ? Collections.emptyList() : refused));
        this.simplified = Collections.unmodifiableList(new ArrayList<>(simplified == null ? Collections.emptyList() : simplified));
    }

    /** {@code true} when no reason to refuse the chart was reported. */
    public boolean isDrawn() {
        return refused.isEmpty();
    }

    /**
     * {@code true} when the chart is drawn, but with something dropped or changed.
     */
    public boolean isSimplified() {
        // Simplifications count only on a drawn chart, so a refused chart never reports itself as
        // simplified, whatever was passed in.
        return isDrawn() && !simplified.isEmpty();
    }

    /** Plain-text reasons a chart is {@linkplain #isDrawn() not drawn}; empty when it is. */
    public List<String> getRefused() { return refused; }

    /**
     * Plain-text reasons a drawn chart is {@linkplain #isSimplified() an approximation}; empty
     * when it is faithful.
     */
    public List<String> getSimplified() { return simplified; }

    @Override
    public String toString() {
        // A refusal outranks simplifications: once any reason is present, the simplifications are
        // left out of the text.
        if (!isDrawn()) {
            return "refused: " + String.join("; ", refused);
        }
        return simplified.isEmpty() ? "drawn" : "drawn simplified: " + String.join("; ", simplified);
    }
}
