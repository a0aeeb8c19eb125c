/*
 * Builds a read-only snapshot of a parsed chartSpace: chart-level flags, the title, the legend,
 * the chart groups of the plot area with their series, and the axes. The public read overloads
 * choose a theme and then call the private read, which fills the package-private fields once and
 * wraps the groups and axes lists. The automatic title is derived from the groups' shown series,
 * so it is computed only after the groups are built. toJson walks the same fields through small
 * static writers that share one Json builder. In that builder every open or openArray is matched
 * by a close, and the order of the put calls sets the key order.
 */
package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.dml.chart.CTChart;
import org.docx4j.dml.chart.CTChartSpace;
import org.docx4j.dml.chart.CTPlotArea;
import org.docx4j.dml.chart.x2007.CTStyle;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.DrawingML.Chart;

/**
 * A view of a parsed {@code c:chartSpace}.
 *
 * <p>This is the object model for chart <em>data and description</em> &#8212;
 * titles, legends, axes, series values and their resolved colors. The
 * {@link #toJson()} form writes the same data as JSON.</p>
 */
public final class ChartModel {

    /** Version of the {@link #toJson()} wire format, for consumers to gate on. */
    public static final int JSON_VERSION = 1;

    /**
     * Kept so that getSource returns the element this model was read from; part is null when the
     * model comes from the two-argument read over a bare chartSpace.
     */
    private final CTChartSpace chartSpace;
    private final Chart part;

    /**
     * These fields stay null unless read assigns them; when there is no c:chart element, only
     * date1904, roundedCorners, lang, style and the empty groups and axes are set.
     */
    Integer style;
    Integer c14Style;
    Boolean date1904;
    Boolean roundedCorners;
    String lang;
    ChartTitle title;
    Boolean autoTitleDeleted;
    ChartLegend legend;
    Boolean plotVisOnly;
    String dispBlanksAs;
    Boolean showDLblsOverMax;
    /**
     * The private read is the only caller of the constructor, and it always sets groups and axes
     * to an unmodifiable or empty list, so getAxis, defaultTitle and toJson loop over them without
     * null checks.
     */
    List<ChartGroup> groups;
    List<ChartAxis> axes;

    private ChartModel(CTChartSpace chartSpace, Chart part) {
        this.chartSpace = chartSpace;
        this.part = part;
    }

    /**
     * Read a chart, resolving every fill color.
     *
     * <p>The host's theme is used when supplied (read a chart
     * <em>through</em> its host so that {@code &lt;a:schemeClr&gt;} fills
     * resolve to the document's palette); failing that, the chart part's own
     * theme is used.</p>
     */
    public static ChartModel read(Chart chart, ThemeColors host) throws Docx4JException {
        // A supplied host theme takes priority over the chart's own theme; whichever is chosen is
        // then passed through forChart with this chart before any fill is resolved.
        ThemeColors theme = host != null
                ? host
                : ThemeColors.of(chart);
        // getContents can throw Docx4JException, which propagates to the caller unchanged.
        return read(chart.getContents(), chart, theme.forChart(chart));
    }

    /**
     * Read an unpackaged {@code chartSpace}, resolving any
     * {@code schemeClr} fills against the supplied theme.
     *
     * @param cs    the parsed {@code c:chartSpace}
     * @param theme the theme to resolve {@code schemeClr} fills against, or {@code null}
     * @return the chart model
     */
    public static ChartModel read(CTChartSpace cs, ThemeColors theme) {
        // No package part is involved, so getPart returns null for a model built this way.
        return read(cs, null, theme);
    }

    private static ChartModel read(CTChartSpace cs, Chart part, ThemeColors theme) {
        ChartModel m = new ChartModel(cs, part);
        m.date1904 = Vals.bool(cs.getDate1904());
        m.roundedCorners = Vals.bool(cs.getRoundedCorners());
        m.lang = cs.getLang() == null ? null : cs.getLang().getVal();

        // Only the c:style value is read here; style stays null when the element is absent.
        readStyle(m, cs);

        CTChart chart = cs.getChart();
        List<ChartGroup> groups = new ArrayList<>();
        List<ChartAxis> axes = new ArrayList<>();

        if (chart != null) {
            m.autoTitleDeleted = Vals.bool(chart.getAutoTitleDeleted());
            m.legend = ChartLegend.of(chart.getLegend());
            m.plotVisOnly = Vals.bool(chart.getPlotVisOnly());
            m.dispBlanksAs = Vals.str(chart.getDispBlanksAs());
            m.showDLblsOverMax = Vals.bool(chart.getShowDLblsOverMax());

            CTPlotArea pa = chart.getPlotArea();
            if (pa != null) {
                // The chart's dispBlanksAs has to be read, as it is a few lines above, before this
                // loop, because each group receives it before being stored. Children for which
                // ChartGroup.of returns null are dropped, and the groups keep document order.
                for (Object o : pa.getAreaChartOrArea3DChartOrLineChart()) {
                    ChartGroup g = ChartGroup.of(o, theme);
                    if (g != null) {
                        g.applyDispBlanksAs(m.dispBlanksAs);
                        groups.add(g);
                    }
                }
                for (Object o : pa.getValAxOrCatAxOrDateAx()) {
                    // Axis entries may arrive wrapped in a JAXBElement, so they are unwrapped
                    // before ChartAxis.of decides whether each one is an axis.
                    ChartAxis a = ChartAxis.of(XmlUtils.unwrap(o));
                    if (a != null) {
                        axes.add(a);
                    }
                }
            }

            m.groups = Collections.unmodifiableList(groups);
            m.axes = Collections.unmodifiableList(axes);
            // This must run after m.groups is assigned, because defaultTitle iterates over it.
            // When there is no c:chart element, title stays null.
            m.title = ChartTitle.of(chart.getTitle(), defaultTitle(m));
        } else {
            /* No c:chart element: no groups and no axes. */
            m.groups = Collections.emptyList();
            m.axes = Collections.emptyList();
        }
        return m;
    }

    /**
     * The automatic title: the name of the lone shown series when there is
     * exactly one, otherwise the generic caption.
     */
    private static String defaultTitle(ChartModel m) {
        // Gathers the shown series of every group into one list, so the single-series test counts
        // across all groups. For example, two groups with one shown series each give a count of 2
        // and the generic caption.
        List<ChartSeries> shown = new ArrayList<>();
        for (ChartGroup g : m.groups) {
            shown.addAll(g.getShownSeries());
        }
        // Both the series name and its first text are checked for null. A name whose first text is
        // null falls back to "Chart Title", just as having zero series or several series does.
        if (shown.size() == 1 && shown.get(0).getName() != null
                && shown.get(0).getName().getText(0) != null) {
            return shown.get(0).getName().getText(0);
        }
        return "Chart Title";
    }

    private static void readStyle(ChartModel m, CTChartSpace cs) {
        if (cs.getStyle() != null) {
            // The value is narrowed to int for the Integer field.
            m.style = (int) cs.getStyle().getVal();
        }
        AlternateContent ac = null; // docx4j's CTChartSpace keeps no mc:AlternateContent: c14:style is lost on load
        if (ac == null) {
            return;
        }
        for (AlternateContent.Choice c : ac.getChoice()) {
            for (Object o : c.getAny()) {
                Object u = XmlUtils.unwrap(o);
                if (u instanceof CTStyle) {
                    m.c14Style = (int) ((CTStyle) u).getVal();
                }
            }
        }
        if (m.style == null && ac.getFallback() != null) {
            for (Object o : ac.getFallback().getAny()) {
                Object u = XmlUtils.unwrap(o);
                if (u instanceof org.docx4j.dml.chart.CTStyle) {
                    m.style = (int) ((org.docx4j.dml.chart.CTStyle) u).getVal();
                }
            }
        }
        /* c14:style is the c:style value offset by 100. */
        if (m.style == null && m.c14Style != null) {
            m.style = m.c14Style - 100;
        }
    }

    // --- accessors ----------------------------------------------------------

    public Integer getStyle() { return style; }

    public Integer getC14Style() { return c14Style; }

    public Boolean getDate1904() { return date1904; }

    public Boolean getRoundedCorners() { return roundedCorners; }

    public String getLang() { return lang; }

    /** The chart title, or null. */
    public ChartTitle getTitle() { return title; }

    public Boolean getAutoTitleDeleted() { return autoTitleDeleted; }

    public ChartLegend getLegend() { return legend; }

    public Boolean getPlotVisOnly() { return plotVisOnly; }

    public String getDispBlanksAs() { return dispBlanksAs; }

    public Boolean getShowDLblsOverMax() { return showDLblsOverMax; }

    /** The chart groups in the plot area, in document order. */
    public List<ChartGroup> getGroups() { return groups; }

    public List<ChartAxis> getAxes() { return axes; }

    /** The axis with the given id, or null. */
    public ChartAxis getAxis(long id) {
        // A linear scan in document order, so the first axis with a matching id wins. When the
        // chart has no axes, it returns null.
        for (ChartAxis a : axes) {
            if (a.getId() == id) {
                return a;
            }
        }
        return null;
    }

    public Chart getPart() { return part; }

    public CTChartSpace getSource() { return chartSpace; }

    public String toJson() {
        // Json is a streaming builder, so the sequence of calls below is the document's structure:
        // each object or array must be closed before its parent.
        Json j = new Json();
        // A null name opens an anonymous value; the root object here, and the objects placed
        // inside arrays, use this form.
        j.open(null);
        j.put("version", JSON_VERSION);
        j.put("style", style);
        j.put("c14Style", c14Style);
        j.put("date1904", date1904);
        j.put("roundedCorners", roundedCorners);
        j.put("lang", lang);
        title(j, "title", title);
        j.put("autoTitleDeleted", autoTitleDeleted);
        // A missing legend is written as an explicit JSON null rather than left out, so consumers
        // always find the key.
        if (legend == null) {
            j.nul("legend");
        } else {
            j.open("legend");
            j.put("position", legend.getPosition());
            j.put("overlay", legend.isOverlay());
            j.openArray("deletedEntries");
            for (Long e : legend.getDeletedEntries()) {
                j.put(null, e);
            }
            j.closeArray();
            j.close();
        }
        j.put("plotVisOnly", plotVisOnly);
        j.put("dispBlanksAs", dispBlanksAs);
        j.put("showDLblsOverMax", showDLblsOverMax);
        j.openArray("groups");
        for (ChartGroup g : groups) {
            group(j, g);
        }
        j.closeArray();
        j.openArray("axes");
        for (ChartAxis a : axes) {
            axis(j, a);
        }
        j.closeArray();
        j.close();
        return j.toString();
    }

    /**
     * Shared by the chart title and each axis title; a null title becomes a JSON null under the
     * given key.
     */
    private static void title(Json j, String name, ChartTitle t) {
        if (t == null) {
            j.nul(name);
            return;
        }
        j.open(name);
        j.put("text", t.getText());
        data(j, "reference", t.getReference());
        j.put("shownText", t.getShownText());
        j.put("overlay", t.isOverlay());
        j.close();
    }

    private static void group(Json j, ChartGroup g) {
        j.open(null);
        j.put("kind", g.getKind().value());
        j.put("barDirection", g.getBarDirection());
        j.put("grouping", g.getGrouping());
        j.put("varyColors", g.getVaryColors());
        j.put("variesColors", g.variesColors());
        j.put("shownDispBlanksAs", g.getShownDispBlanksAs());
        j.open("settings");
        for (Map.Entry<String, String> e : g.getSettings().entrySet()) {
            // Settings are held as strings. Exactly "true" or "false" becomes a JSON boolean, and
            // any other value is written unquoted through rawNumber, so "150" becomes 150.
            if ("true".equals(e.getValue()) || "false".equals(e.getValue())) {
                j.put(e.getKey(), Boolean.valueOf(e.getValue()));
            } else {
                j.rawNumber(e.getKey(), e.getValue());
            }
        }
        j.close();
        j.openArray("axisIds");
        for (Long id : g.getAxisIds()) {
            j.put(null, id);
        }
        j.closeArray();
        labels(j, "dataLabels", g.getDataLabels());
        j.openArray("series");
        for (ChartSeries s : g.getSeries()) {
            series(j, s);
        }
        j.closeArray();
        j.close();
    }

    private static void series(Json j, ChartSeries s) {
        j.open(null);
        j.put("idx", s.getIdx());
        j.put("order", s.getOrder());
        j.put("hidden", s.isHidden());
        data(j, "name", s.getName());
        j.put("shownName", s.getShownName());
        j.put("uniqueId", s.getUniqueId());
        fill(j, "fill", s.getFill());
        fill(j, "line", s.getLine());
        data(j, "categories", s.getCategories());
        data(j, "values", s.getValues());
        data(j, "xValues", s.getXValues());
        data(j, "yValues", s.getYValues());
        data(j, "bubbleSizes", s.getBubbleSizes());
        j.openArray("points");
        // One object for each entry in the point-fill map, keyed by point index, which carries
        // only the points that have their own fill.
        for (Map.Entry<Integer, ChartFill> e : s.getPointFills().entrySet()) {
            j.open(null);
            j.put("idx", e.getKey());
            fill(j, "fill", e.getValue());
            j.close();
        }
        j.closeArray();
        j.put("smooth", s.getSmooth());
        j.put("invertIfNegative", s.getInvertIfNegative());
        j.put("explosion", s.getExplosion());
        j.put("marker", s.getMarker());
        labels(j, "dataLabels", s.getDataLabels());
        j.close();
    }

    private static void data(Json j, String name, ChartData d) {
        if (d == null) {
            j.nul(name);
            return;
        }
        j.open(name);
        j.put("kind", kind(d.getKind()));
        j.put("reference", d.getReference());
        j.put("fullReference", d.getFullReference());
        j.put("count", d.getCount());
        j.put("formatCode", d.getFormatCode());
        // n bounds both branches. When there is more than one level, each level becomes an inner
        // array of n entries, and an index missing from a level's map yields null for put. With
        // zero or one level, the values are written as a flat points array.
        int n = d.size();
        if (d.getLevels().size() > 1) {
            j.openArray("levels");
            for (Map<Integer, String> level : d.getLevels()) {
                j.openArray(null);
                for (int i = 0; i < n; i++) {
                    j.put(null, level.get(i));
                }
                j.closeArray();
            }
            j.closeArray();
        } else {
            j.openArray("points");
            for (int i = 0; i < n; i++) {
                /* Numeric data is written as raw JSON numbers, everything
                 * else as strings. */
                if (d.isNumeric()) {
                    // The point text is written unquoted as a number; for example, the text "3.5"
                    // becomes 3.5, not "3.5".
                    j.rawNumber(null, d.getText(i));
                } else {
                    j.put(null, d.getText(i));
                }
            }
            j.closeArray();
        }
        j.close();
    }

    private static String kind(ChartData.Kind k) {
        // Maps the data kind to its camelCase wire name, and any kind without a case here is
        // written as "text".
        switch (k) {
        case NUMBER_REFERENCE:
            return "numberReference";
        case NUMBER_LITERAL:
            return "numberLiteral";
        case STRING_REFERENCE:
            return "stringReference";
        case STRING_LITERAL:
            return "stringLiteral";
        case MULTI_LEVEL_REFERENCE:
            return "multiLevelReference";
        default:
            return "text";
        }
    }

    /**
     * Unlike data and labels, this helper has no null branch: f.getKind() is dereferenced
     * directly, so callers must pass a non-null fill.
     */
    private static void fill(Json j, String name, ChartFill f) {
        j.open(name);
        j.put("kind", f.getKind().name().toLowerCase());
        ResolvedColor c = f.getColor();
        if (c != null) {
            j.put("color", c.toHex());
            // Alpha is written only for colors that are not opaque, so an opaque fill carries just
            // its hex color.
            if (!c.isOpaque()) {
                j.put("alpha", c.getAlpha());
            }
        }
        j.close();
    }

    /**
     * A null label block becomes a JSON null under the given key, matching how title and data
     * treat a missing value.
     */
    private static void labels(Json j, String name, ChartDataLabels l) {
        if (l == null) {
            j.nul(name);
            return;
        }
        j.open(name);
        j.put("deleted", l.getDeleted());
        j.put("showValue", l.getShowValue());
        j.put("showCategoryName", l.getShowCategoryName());
        j.put("showSeriesName", l.getShowSeriesName());
        j.put("showPercent", l.getShowPercent());
        j.put("showBubbleSize", l.getShowBubbleSize());
        j.put("showLegendKey", l.getShowLegendKey());
        j.put("position", l.getPosition());
        j.put("shownPosition", l.getShownPosition());
        j.put("numberFormat", l.getNumberFormat());
        j.put("separator", l.getSeparator());
        j.close();
    }

    private static void axis(Json j, ChartAxis a) {
        j.open(null);
        j.put("id", a.getId());
        // The enum constant name is lower-cased, so the wire value follows the constant's
        // spelling.
        j.put("kind", a.getKind().name().toLowerCase());
        j.put("crossAxisId", a.getCrossAxisId());
        j.put("position", a.getPosition());
        j.put("deleted", a.isDeleted());
        j.put("orientation", a.getOrientation());
        j.put("min", a.getMin());
        j.put("max", a.getMax());
        j.put("logBase", a.getLogBase());
        j.put("majorUnit", a.getMajorUnit());
        j.put("minorUnit", a.getMinorUnit());
        j.put("baseTimeUnit", a.getBaseTimeUnit());
        j.put("numberFormat", a.getNumberFormat());
        j.put("numberFormatSourceLinked", a.getNumberFormatSourceLinked());
        j.put("crosses", a.getCrosses());
        j.put("crossesAt", a.getCrossesAt());
        j.put("crossBetween", a.getCrossBetween());
        j.put("majorTickMark", a.getMajorTickMark());
        j.put("minorTickMark", a.getMinorTickMark());
        j.put("tickLabelPosition", a.getTickLabelPosition());
        j.put("majorGridlines", a.hasMajorGridlines());
        j.put("minorGridlines", a.hasMinorGridlines());
        // Axis titles go through the same title writer as the chart title, so both share one JSON
        // shape.
        title(j, "title", a.getTitle());
        j.close();
    }
}
