package org.docx4j.model.chart;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTAxis;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChart;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartSpace;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTData;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTFormula;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTNumericDimension;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTNumericLevel;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTNumericValue;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeries;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTStringDimension;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTStringLevel;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTStringValue;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTText;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;

/**
 * A read-only model of a chartex chart part - the namespace behind
 * histogram, Pareto, box-and-whisker, waterfall, funnel, treemap,
 * sunburst and region-map charts.
 *
 * <p>The data of these charts lives in a cache: each {@code chartex:data}
 * element has an id, and the series refer to those ids. Each data set
 * holds dimensions, either numeric or string, each with its own formula
 * and levels of cached points.
 */
public final class ChartExModel {

    /** One dimension of a data set - numeric or string. */
    public static final class Dimension {
        /**
         * Null when the dimension element carries no type attribute.
         */
        String type;
        boolean numeric;
        String formula;
        /**
         * counts, formatCodes and levels are parallel lists, one entry per level in document
         * order; toJson indexes all three by the same i, so every level must add to all three.
         */
        List<Long> counts = new ArrayList<>();
        /**
         * String levels add null here to keep the index aligned with levels and counts.
         */
        List<String> formatCodes = new ArrayList<>();
        /**
         * Each level maps point idx to its cached value as text; missing idx values are simply
         * absent keys.
         */
        List<Map<Integer, String>> levels = new ArrayList<>();

        public String getType() { return type; }

        public boolean isNumeric() { return numeric; }

        public String getFormula() { return formula; }

        public List<Map<Integer, String>> getLevels() { return levels; }

        public List<Long> getCounts() { return counts; }
    }

    /** One extended series. */
    public static final class Series {
        String layout;
        boolean hidden;
        String uniqueId;
        Long formatIdx;
        String name;
        String nameFormula;
        Long dataId;
        /**
         * Shared empty list until a cached data set matches the series' dataId; the same dimension
         * list may then be shared by several series.
         */
        List<Dimension> data = Collections.emptyList();
        /** Idx values of the subtotal points (layoutPr/subtotals); empty = none. */
        List<Long> subtotals = Collections.emptyList();
        /**
         * The CTSeries this was read from, for callers that need what the model does not copy.
         */
        private Object source;

        public String getLayout() { return layout; }

        public boolean isHidden() { return hidden; }

        public String getUniqueId() { return uniqueId; }

        public Long getFormatIdx() { return formatIdx; }

        public String getName() { return name; }

        public String getNameFormula() { return nameFormula; }

        public List<Dimension> getData() { return data; }

        /** The idx values of the subtotal points; empty unless {@code layoutPr/subtotals}. */
        public List<Long> getSubtotals() { return subtotals; }

        public Object getSource() { return source; }
    }

    /** One axis. */
    public static final class Axis {
        long id;
        String kind;
        boolean hidden;
        boolean hasTitle;
        String titleText;
        /**
         * The CTAxis this was read from.
         */
        private Object source;

        public long getId() { return id; }

        public String getKind() { return kind; }

        public boolean isHidden() { return hidden; }

        public boolean hasTitle() { return hasTitle; }

        public String getTitleText() { return titleText; }

        /**
         * The title as text: the title's text, else
         * {@code "Axis Title"} when a title element exists but
         * has no text, else {@code null}.
         */
        public String getShownTitle() { return !hasTitle ? null : titleText != null ? titleText : "Axis Title"; }

        public Object getSource() { return source; }
    }

    private final CTChartSpace chartSpace;
    /**
     * Set only by read(ChartExSpacePart); stays null when built straight from a CTChartSpace.
     */
    private ChartExSpacePart part;

    String titleText;
    boolean hasTitle;
    List<Series> series = new ArrayList<>();
    List<Axis> axes = new ArrayList<>();
    String legendPosition;

    private ChartExModel(CTChartSpace cs) {
        this.chartSpace = cs;
    }

    /**
     * Parse a chart part.
     */
    public static ChartExModel read(ChartExSpacePart part) throws Docx4JException {
        // getContents() may parse the part and throw Docx4JException, which is passed on.
        ChartExModel m = read((CTChartSpace) part.getContents());
        m.part = part;
        return m;
    }

    /**
     * Build the model from a parsed chart part.
     */
    public static ChartExModel read(CTChartSpace cs) {
        // The cache is gathered before the chart so series can look their dataId up; a later data
        // element with a repeated id replaces the earlier one.
        ChartExModel m = new ChartExModel(cs);
        // The cache, by data id.
        Map<Long, List<Dimension>> data = new TreeMap<>();
        if (cs.getChartData() != null) {
            for (CTData d : cs.getChartData().getData()) {
                data.put(d.getId(), dimensions(d));
            }
        }
        CTChart chart = cs.getChart();
        // With no chart element the model holds only empty lists and no title.
        if (chart == null) {
            return m;
        }
        if (chart.getTitle() != null) {
            m.hasTitle = true;
            m.titleText = text(chart.getTitle().getTx())[0];
        }
        if (chart.getPlotArea() != null) {
            if (chart.getPlotArea().getPlotAreaRegion() != null) {
                for (CTSeries s : chart.getPlotArea().getPlotAreaRegion().getSeries()) {
                    Series r = new Series();
                    r.source = s;
                    r.layout = s.getLayoutId() == null ? null : s.getLayoutId().value();
                    r.hidden = s.isHidden();
                    r.uniqueId = s.getUniqueId();
                    r.formatIdx = s.getFormatIdx();
                    String[] name = text(s.getTx());
                    r.name = name[0];
                    r.nameFormula = name[1];
                    if (s.getDataId() != null) {
                        r.dataId = s.getDataId().getVal();
                        // A dataId with no matching cached set leaves data empty rather than null,
                        // so toJson can always iterate it.
                        List<Dimension> dims = data.get(r.dataId);
                        if (dims != null) {
                            r.data = dims;
                        }
                    }
                    // Subtotal indices are read reflectively; only
                    // numeric values are kept.
                    if (s.getLayoutPr() != null && s.getLayoutPr().getSubtotals() != null) {
                        List<Long> st = new ArrayList<>();
                        for (Object o : s.getLayoutPr().getSubtotals().getIdx()) {
                            // Values that are null or not numbers are dropped, so the list may be
                            // shorter than the idx list.
                            Object v = ChartSeries.get(o, "getVal");
                            if (v instanceof Number) {
                                st.add(Long.valueOf(((Number) v).longValue()));
                            }
                        }
                        r.subtotals = Collections.unmodifiableList(st);
                    }
                    m.series.add(r);
                }
            }
            for (CTAxis a : chart.getPlotArea().getAxis()) {
                Axis x = new Axis();
                x.source = a;
                x.id = a.getId();
                // Category versus value is which scaling is present.
                x.kind = a.getCatScaling() != null ? "category" : (a.getValScaling() != null ? "value" : null);
                x.hidden = a.isHidden();
                if (a.getTitle() != null) {
                    x.hasTitle = true;
                    x.titleText = text(a.getTitle().getTx())[0];
                }
                m.axes.add(x);
            }
        }
        if (chart.getLegend() != null) {
            // A legend without a pos attribute leaves the position null, as does no legend.
            m.legendPosition = chart.getLegend().getPos() == null ? null : chart.getLegend().getPos().value();
        }
        return m;
    }

    /**
     * The dimensions of one cached data set; elements that are neither
     * string nor numeric dimensions are skipped.
     */
    private static List<Dimension> dimensions(CTData d) {
        List<Dimension> dims = new ArrayList<>();
        for (Object o : d.getNumDimOrStrDim()) {
            // Elements may arrive wrapped in JAXBElement; unwrapping lets the instanceof tests see
            // the dimension type.
            Object u = XmlUtils.unwrap(o);
            Dimension dim = new Dimension();
            List<JAXBElement<?>> content;
            if (u instanceof CTStringDimension) {
                dim.type = ((CTStringDimension) u).getType() == null ? null : ((CTStringDimension) u).getType().value();
                content = ((CTStringDimension) u).getContent();
            } else if (u instanceof CTNumericDimension) {
                dim.numeric = true;
                dim.type = ((CTNumericDimension) u).getType() == null ? null : ((CTNumericDimension) u).getType().value();
                content = ((CTNumericDimension) u).getContent();
            } else {
                // An unknown element adds no entry, so the list may hold fewer dimensions than the
                // data element has children.
                continue;
            }
            for (JAXBElement<?> e : content) {
                Object v = e.getValue();
                if (v instanceof CTFormula) {
                    // A second formula element replaces the first.
                    dim.formula = ((CTFormula) v).getValue();
                } else if (v instanceof CTStringLevel) {
                    CTStringLevel l = (CTStringLevel) v;
                    Map<Integer, String> pts = new TreeMap<>();
                    for (CTStringValue p : l.getPt()) {
                        // The idx is narrowed to int; values above Integer.MAX_VALUE wrap and may
                        // collide with other keys.
                        pts.put(Integer.valueOf((int) p.getIdx()), p.getValue());
                    }
                    dim.levels.add(Collections.unmodifiableMap(pts));
                    dim.counts.add(Long.valueOf(l.getPtCount()));
                    dim.formatCodes.add(null);
                } else if (v instanceof CTNumericLevel) {
                    CTNumericLevel l = (CTNumericLevel) v;
                    Map<Integer, String> pts = new TreeMap<>();
                    for (CTNumericValue p : l.getPt()) {
                        // Points are kept as strings; whole values are
                        // written without a fraction.
                        double x = p.getValue();
                        pts.put(
                                Integer.valueOf((int) p.getIdx()),
                                x == Math.rint(x) && Math.abs(x) < 1e15
                                        ? String.valueOf((long) x)
                                        : String.valueOf(x));
                    }
                    dim.levels.add(Collections.unmodifiableMap(pts));
                    dim.counts.add(Long.valueOf(l.getPtCount()));
                    dim.formatCodes.add(l.getFormatCode());
                }
            }
            dims.add(dim);
        }
        return Collections.unmodifiableList(dims);
    }

    /**
     * {@code [text, formula]}, never null. Rich text yields its text and
     * no formula; otherwise the cached value and its formula are reported.
     */
    private static String[] text(CTText tx) {
        if (tx == null) {
            // Both entries null: no text and no formula.
            return new String[2];
        }
        if (tx.getRich() != null) {
            return new String[] {ChartTitle.text(tx.getRich()), null};
        }
        String v = null;
        String f = null;
        if (tx.getTxData() != null) {
            // Only the last formula and last string seen are kept.
            for (JAXBElement<?> e : tx.getTxData().getContent()) {
                Object o = e.getValue();
                if (o instanceof CTFormula) {
                    f = ((CTFormula) o).getValue();
                } else if (o instanceof String) {
                    v = (String) o;
                }
            }
        }
        return new String[] {v, f};
    }

    public boolean hasTitle() { return hasTitle; }

    public String getTitleText() { return titleText; }

    /**
     * The title as text: the title's text, else
     * {@code "Chart Title"} when a title element exists but has
     * no text, else {@code null}.
     */
    public String getShownTitle() { return !hasTitle ? null : titleText != null ? titleText : "Chart Title"; }

    /**
     * Read-only views; the lists themselves stay owned by the model.
     */
    public List<Series> getSeries() { return Collections.unmodifiableList(series); }

    public List<Axis> getAxes() { return Collections.unmodifiableList(axes); }

    public String getLegendPosition() { return legendPosition; }

    /** One past the highest point index of a level; 0 when it has none. */
    private static long pointsEnd(Map<Integer, String> pts) {
        long end = 0;
        for (Integer k : pts.keySet()) {
            // The keys may have gaps, so the end comes from the highest key, not the map size;
            // e.g. keys {0, 4} give 5.
            end = Math.max(end, k.longValue() + 1);
        }
        return end;
    }

    public CTChartSpace getSource() { return chartSpace; }

    /** The chart part it was read from, when known. */
    public ChartExSpacePart getPart() { return part; }

    /**
     * The whole model - title, series with dimensions, axes, legend -
     * as a JSON object. Each level is written with its count, format
     * code and points.
     *
     * @return the chart as JSON
     */
    public String toJson() {
        Json j = new Json();
        j.open(null);
        j.put("version", Integer.valueOf(1));
        j.put("chartex", Boolean.valueOf(true));
        j.put("hasTitle", Boolean.valueOf(hasTitle));
        j.put("titleText", titleText);
        j.put("shownTitle", getShownTitle());
        j.put("legendPosition", legendPosition);
        j.openArray("series");
        for (Series s : series) {
            j.open(null);
            j.put("layout", s.layout);
            j.put("hidden", Boolean.valueOf(s.hidden));
            j.put("uniqueId", s.uniqueId);
            j.put("formatIdx", s.formatIdx);
            j.put("name", s.name);
            j.put("nameFormula", s.nameFormula);
            j.put("dataId", s.dataId);
            j.openArray("subtotals");
            for (Long t : s.subtotals) {
                j.put(null, t);
            }
            j.closeArray();
            j.openArray("data");
            for (Dimension d : s.data) {
                j.open(null);
                j.put("type", d.type);
                j.put("numeric", Boolean.valueOf(d.numeric));
                j.put("formula", d.formula);
                j.openArray("levels");
                for (int i = 0; i < d.levels.size(); i++) {
                    j.open(null);
                    j.put("count", d.counts.get(i));
                    j.put("formatCode", d.formatCodes.get(i));
                    j.openArray("points");
                    // The points run up to the count, but not past the
                    // last point the level holds.
                    long end = Math.min(d.counts.get(i).longValue(), pointsEnd(d.levels.get(i)));
                    // Clamps into int range so a negative or huge count cannot break the loop.
                    int n = (int) Math.max(0, Math.min(Integer.MAX_VALUE, end));
                    for (int k = 0; k < n; k++) {
                        String v = d.levels.get(i).get(Integer.valueOf(k));
                        if (d.numeric) {
                            // Numeric values are already number text from dimensions(), so they
                            // are written unquoted.
                            j.rawNumber(null, v);
                        } else {
                            j.put(null, v);
                        }
                    }
                    j.closeArray();
                    j.close();
                }
                j.closeArray();
                j.close();
            }
            j.closeArray();
            j.close();
        }
        j.closeArray();
        j.openArray("axes");
        for (Axis a : axes) {
            j.open(null);
            j.put("id", Long.valueOf(a.id));
            j.put("kind", a.kind);
            j.put("hidden", Boolean.valueOf(a.hidden));
            j.put("hasTitle", Boolean.valueOf(a.hasTitle));
            j.put("titleText", a.titleText);
            j.put("shownTitle", a.getShownTitle());
            j.close();
        }
        j.closeArray();
        j.close();
        return j.toString();
    }
}
