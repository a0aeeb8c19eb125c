package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.dml.chart.CTArea3DChart;
import org.docx4j.dml.chart.CTAreaChart;
import org.docx4j.dml.chart.CTBar3DChart;
import org.docx4j.dml.chart.CTBarChart;
import org.docx4j.dml.chart.CTBoolean;
import org.docx4j.dml.chart.CTBubbleChart;
import org.docx4j.dml.chart.CTDLbls;
import org.docx4j.dml.chart.CTDoughnutChart;
import org.docx4j.dml.chart.CTExtension;
import org.docx4j.dml.chart.CTExtensionList;
import org.docx4j.dml.chart.CTLine3DChart;
import org.docx4j.dml.chart.CTLineChart;
import org.docx4j.dml.chart.CTOfPieChart;
import org.docx4j.dml.chart.CTPie3DChart;
import org.docx4j.dml.chart.CTPieChart;
import org.docx4j.dml.chart.CTRadarChart;
import org.docx4j.dml.chart.CTScatterChart;
import org.docx4j.dml.chart.CTStockChart;
import org.docx4j.dml.chart.CTSurface3DChart;
import org.docx4j.dml.chart.CTSurfaceChart;
import org.docx4j.dml.chart.CTUnsignedInt;
import org.docx4j.model.color.ThemeColors;

/**
 * One chart group of a {@code c:plotArea}, in one form whatever its kind:
 * its settings, axis ids, data labels and series.
 */
public final class ChartGroup {

    /** Which type of group this is. */
    public enum Kind {
        AREA("area"),
        AREA_3D("area3D"),
        BAR("bar"),
        BAR_3D("bar3D"),
        BUBBLE("bubble"),
        DOUGHNUT("doughnut"),
        LINE("line"),
        LINE_3D("line3D"),
        OF_PIE("ofPie"),
        PIE("pie"),
        PIE_3D("pie3D"),
        RADAR("radar"),
        SCATTER("scatter"),
        STOCK("stock"),
        SURFACE("surface"),
        SURFACE_3D("surface3D");

        private final String name;

        Kind(String name) {
            this.name = name;
        }

        public String value() {
            return name;
        }

        /** Of a group element, as unwrapped by {@link XmlUtils#unwrap(Object)}. */
        static Kind of(Object group) {
            if (group instanceof CTAreaChart) return AREA;
            if (group instanceof CTArea3DChart) return AREA_3D;
            if (group instanceof CTBarChart) return BAR;
            if (group instanceof CTBar3DChart) return BAR_3D;
            if (group instanceof CTBubbleChart) return BUBBLE;
            if (group instanceof CTDoughnutChart) return DOUGHNUT;
            if (group instanceof CTLineChart) return LINE;
            if (group instanceof CTLine3DChart) return LINE_3D;
            if (group instanceof CTOfPieChart) return OF_PIE;
            if (group instanceof CTPieChart) return PIE;
            if (group instanceof CTPie3DChart) return PIE_3D;
            if (group instanceof CTRadarChart) return RADAR;
            if (group instanceof CTScatterChart) return SCATTER;
            if (group instanceof CTStockChart) return STOCK;
            if (group instanceof CTSurfaceChart) return SURFACE;
            if (group instanceof CTSurface3DChart) return SURFACE_3D;
            return null;
        }
    }

    // per-group settings: the name, and the getter read reflectively where the group has it
    private static final String[][] SETTINGS = {
            { "gapWidth", "getGapWidth" }, { "overlap", "getOverlap" }, { "gapDepth", "getGapDepth" },
            { "shape", "getShape" }, { "holeSize", "getHoleSize" }, { "firstSliceAng", "getFirstSliceAng" },
            { "ofPieType", "getOfPieType" }, { "splitType", "getSplitType" }, { "splitPos", "getSplitPos" },
            { "secondPieSize", "getSecondPieSize" }, { "scatterStyle", "getScatterStyle" },
            { "radarStyle", "getRadarStyle" }, { "bubbleScale", "getBubbleScale" },
            { "showNegBubbles", "getShowNegBubbles" }, { "sizeRepresents", "getSizeRepresents" },
            { "wireframe", "getWireframe" }, { "marker", "getMarker" }, { "smooth", "getSmooth" } };

    private final Kind kind;
    private final Object source;

    String barDirection;
    String grouping;
    Boolean varyColors;
    Map<String, String> settings;
    List<Long> axisIds;
    List<ChartSeries> series;
    ChartDataLabels dataLabels;
    String shownDispBlanksAs;

    private ChartGroup(Kind kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * Of a group element.
     * 
     * @param o the group element
     * @param theme the theme colours the series resolve against
     * @return the group, or null if not a type-specific chart group at all
     */
    static ChartGroup of(Object o, ThemeColors theme) {
        Object g = XmlUtils.unwrap(o);
        Kind kind = Kind.of(g);

        if (kind == null) return null;

        ChartGroup cg = new ChartGroup(kind, g);

        cg.barDirection = Vals.str(ChartSeries.get(g, "getBarDir"));
        cg.grouping = Vals.str(ChartSeries.get(g, "getGrouping"));
        // varyColors stays null when the group does not state it, and variesColors reads null as
        // false.
        cg.varyColors = Vals.bool((CTBoolean) ChartSeries.get(g, "getVaryColors"));

        Map<String, String> settings = new LinkedHashMap<>();
        for (String[] s : SETTINGS) {
            Object v = ChartSeries.get(g, s[1]);
            if (v == null) continue;
            // Boolean settings are stored as "true" or "false" from their val, the others as Vals
            // gives their text.
            String val = v instanceof CTBoolean ? String.valueOf(((CTBoolean) v).isVal()) : Vals.str(v);
            if (val == null) continue;
            // normalise the scatter styles: smooth to smoothMarker, line and marker to lineMarker
            if (s[0].equals("scatterStyle")) {
                // Only smoothMarker and lineMarker remain after this, so callers compare
                // scatterStyle against those two alone.
                if (val.equals("smooth"))
                    val = "smoothMarker";
                else if (val.equals("line") || val.equals("marker"))
                    val = "lineMarker";
            }
            settings.put(s[0], val);
        }

        cg.settings = Collections.unmodifiableMap(settings);

        List<Long> ids = new ArrayList<>();
        @SuppressWarnings("unchecked") List<CTUnsignedInt> axIds = (List<CTUnsignedInt>) ChartSeries.get(g, "getAxId");
        if (axIds != null)
            for (CTUnsignedInt id : axIds)
                ids.add(id.getVal());
        cg.axisIds = Collections.unmodifiableList(ids);

        CTDLbls groupLabels = (CTDLbls) ChartSeries.get(g, "getDLbls");
        // No series is passed here, so these are the group-level labels; each series below also
        // receives them to fall back on.
        cg.dataLabels = ChartDataLabels.of(groupLabels, null, kind, cg.grouping);

        List<ChartSeries> series = new ArrayList<>();
        @SuppressWarnings("unchecked") List<Object> sers = (List<Object>) ChartSeries.get(g, "getSer");
        if (sers != null)
            for (Object s : sers)
                series.add(ChartSeries.of(s, false, groupLabels, kind, cg.grouping, theme));

        // filtered series, kept in the group's extensions, are added marked as filtered
        CTExtensionList extLst = (CTExtensionList) ChartSeries.get(g, "getExtLst");
        if (extLst != null)
            for (CTExtension e : extLst.getExt())
                for (Object a : e.getAny()) {
                    Object u = XmlUtils.unwrap(a);
                    // Filtered series are matched by class name, any CTFiltered...Ser, and the
                    // series inside is read through getSer, so no single extension class is
                    // needed.
                    if (u == null || !u.getClass().getSimpleName().startsWith("CTFiltered") ||
                            !u.getClass().getSimpleName().endsWith("Ser")) continue;
                    Object s = ChartSeries.get(u, "getSer");
                    // The true marks the series as filtered; it is still in getSeries and is
                    // sorted with the others.
                    if (s != null) series.add(ChartSeries.of(s, true, groupLabels, kind, cg.grouping, theme));
                }

        // by the series' order, not their position in the XML
        series.sort((a, b) -> Long.compare(a.order, b.order));

        cg.series = Collections.unmodifiableList(series);

        return cg;
    }

    public Kind getKind() {
        return kind;
    }

    /** {@code bar} or {@code col}, if this is a bar group. */
    public String getBarDirection() {
        return barDirection;
    }

    public String getGrouping() {
        return grouping;
    }

    public Boolean getVaryColors() {
        return varyColors;
    }

    /**
     * When each point takes a colour of its own, rather than its series'.
     * 
     * <p>
     * Only if the group says so, it is not an area, 3D area, stock or filled
     * radar group, and it shows at most one series.
     * 
     * @return true if the points take individual colours
     */
    public boolean variesColors() {
        // Both a missing varyColors and an explicit false count as not varying.
        if (varyColors == null || !varyColors) return false;

        if (kind == Kind.AREA || kind == Kind.AREA_3D || kind == Kind.STOCK) return false;
        if (kind == Kind.RADAR && "filled".equals(settings.get("radarStyle"))) return false;

        // Only the shown series count, so hidden ones don't stop a single visible series from
        // taking per-point colours; a pie group always shows at most one.
        return getShownSeries().size() <= 1;
    }

    /** The type-specific settings this group has, as text, by name. */
    public Map<String, String> getSettings() {
        return settings;
    }

    /** The ids of the axes the group plots on. */
    public List<Long> getAxisIds() {
        return axisIds;
    }

    /** All the series, sorted by their order. */
    public List<ChartSeries> getSeries() {
        return series;
    }

    /**
     * The series that aren't hidden; for a pie or 3D pie group, only the
     * first of them.
     */
    public List<ChartSeries> getShownSeries() {
        List<ChartSeries> shown = new ArrayList<>();
        for (ChartSeries s : series) {
            if (s.isHidden()) continue;
            shown.add(s);
            // Pie groups stop after the first visible series, so a hidden first series lets the
            // second be shown.
            if (kind == Kind.PIE || kind == Kind.PIE_3D) break;
        }

        return shown;
    }

    /** The group's own labels. */
    public ChartDataLabels getDataLabels() {
        return dataLabels;
    }

    /**
     * How blanks are shown.
     * 
     * @return the stated setting if the group's kind supports it, else the
     *         first supported one; the stated one as is for kinds without a
     *         list of supported settings
     */
    public String getShownDispBlanksAs() {
        return shownDispBlanksAs;
    }

    /** The supported ones of {gap, span, zero}, default first, or {@code null} for kinds with no list. */
    static String[] blanks(Kind kind, String grouping) {
        // A missing grouping counts as standard, so a line group without one supports all three
        // settings.
        boolean standard = grouping == null || "standard".equals(grouping);
        switch (kind) {
            case LINE: return standard ? new String[] { "gap", "span", "zero" } : new String[] { "zero" };
            case RADAR:
            case SCATTER:
            case BUBBLE: return new String[] { "gap", "span", "zero" };
            case AREA: return standard ? new String[] { "gap", "zero" } : new String[] { "zero" };
            case AREA_3D: return new String[] { "zero" };
            case BAR:
            case BAR_3D:
            case DOUGHNUT:
            case LINE_3D:
            case PIE:
            case PIE_3D: return new String[] { "gap", "zero" };
            // Kinds like stock, surface and of-pie have no list, and applyDispBlanksAs keeps the
            // stated value for them, even null.
            default: return null;
        }
    }

    void applyDispBlanksAs(String stated) {
        String[] v = blanks(kind, grouping);
        if (v == null) {
            this.shownDispBlanksAs = stated;
            return;
        }
        // the first supported setting, unless the stated one is supported
        this.shownDispBlanksAs = v[0];
        if (stated != null) for (String s : v) if (s.equals(stated)) this.shownDispBlanksAs = stated;
    }

    /** The group element. */
    public Object getSource() {
        return source;
    }
}
