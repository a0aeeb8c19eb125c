/*
 * Edits a docx4j chart part's title, legend, axis titles, axis number formats and per-series data
 * labels, building each new element with text formatting taken from the chart's style. Each public
 * method reads the CTChart from chart.getContents(), and style() supplies the formatting entries:
 * a related ChartStylePart if there is one, otherwise a default style loaded once from a classpath
 * template and cached in a static field. Axes and series are found through groups() and axis(),
 * and their setters are called by name through invoke, so one path serves every group and axis
 * class. Each element created here is given its parent with setParent before it is attached.
 */
package org.docx4j.model.chart;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chart.ObjectFactory;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chartStyle.CTChartStyle;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chartStyle.CTFontReference;
import org.docx4j.com.microsoft.schemas.office.drawing.x2012.chartStyle.CTStyleEntry;
import org.docx4j.dml.CTEffectList;
import org.docx4j.dml.CTHslColor;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNoFillProperties;
import org.docx4j.dml.CTPresetColor;
import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTScRgbColor;
import org.docx4j.dml.CTSchemeColor;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTSystemColor;
import org.docx4j.dml.CTTextBody;
import org.docx4j.dml.CTTextBodyProperties;
import org.docx4j.dml.CTTextCharacterProperties;
import org.docx4j.dml.CTTextListStyle;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.dml.CTTextParagraphProperties;
import org.docx4j.dml.CTTextShapeAutofit;
import org.docx4j.dml.STFontCollectionIndex;
import org.docx4j.dml.STTextAnchoringType;
import org.docx4j.dml.STTextStrikeType;
import org.docx4j.dml.STTextUnderlineType;
import org.docx4j.dml.STTextVertOverflowType;
import org.docx4j.dml.STTextVerticalType;
import org.docx4j.dml.STTextWrappingType;
import org.docx4j.dml.TextFont;
import org.docx4j.dml.chart.CTAxPos;
import org.docx4j.dml.chart.CTBoolean;
import org.docx4j.dml.chart.CTChart;
import org.docx4j.dml.chart.CTChartLines;
import org.docx4j.dml.chart.CTDLbls;
import org.docx4j.dml.chart.CTDoughnutChart;
import org.docx4j.dml.chart.CTExtension;
import org.docx4j.dml.chart.CTExtensionList;
import org.docx4j.dml.chart.CTLegend;
import org.docx4j.dml.chart.CTLegendPos;
import org.docx4j.dml.chart.CTNumFmt;
import org.docx4j.dml.chart.CTOfPieChart;
import org.docx4j.dml.chart.CTPie3DChart;
import org.docx4j.dml.chart.CTPieChart;
import org.docx4j.dml.chart.CTPlotArea;
import org.docx4j.dml.chart.CTTextLanguageID;
import org.docx4j.dml.chart.CTTitle;
import org.docx4j.dml.chart.CTTx;
import org.docx4j.dml.chart.CTUnsignedInt;
import org.docx4j.dml.chart.STAxPos;
import org.docx4j.dml.chart.STLegendPos;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.ChartStylePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.relationships.Relationship;

/**
 * Chart settings (title, legend, axis titles and number formats, data labels),
 * written with explicit formatting taken from the chart's style part, the way
 * Excel writes them.
 */
public final class ChartSettings {

    /** Excel writes this extension URI with each leaderLines. */
    private static final String LEADER_LINES_URI = "{CE6537A1-D6FC-4f65-9D91-7224C49458BB}";

    /**
     * Cache for the default style, filled lazily by the synchronized defaultStyle() and returned
     * as the same object to every chart with no related style part; code here only reads from it
     * or deep-copies out of it.
     */
    private static CTChartStyle defaultStyle;

    /** Which axis a title or number format applies to. */
    public enum Axis { CATEGORY, VALUE }


    /**
     * Holds only static helpers, so no instances.
     */
    private ChartSettings() {
    }


    /** Titles and legends. */

    public static void setTitle(Chart chart, String text) throws Docx4JException {
        // An existing title keeps its formatting and only its text is replaced; a missing one is
        // built from the style's title entry with no rotation. A null text goes through setText
        // and removes the tx, leaving a title element with formatting but no rich text.
        CTChart c = chart.getContents().getChart();
        CTStyleEntry entry = style(chart).getTitle();
        CTTitle t = c.getTitle();
        if (t == null) {
            t = title(entry, 0, lang(chart));
            t.setParent(c);
            c.setTitle(t);
        }
        // The counterpart of removeTitle, which sets this flag true; clearing it records that the
        // chart has an explicit title.
        c.setAutoTitleDeleted(bool(false));
        setText(t, text, lang(chart));
    }

    public static void removeTitle(Chart chart) throws Docx4JException {
        // Because the whole title is dropped, a later setTitle builds a fresh one from the style
        // instead of reusing old formatting.
        CTChart c = chart.getContents().getChart();
        c.setTitle(null);
        c.setAutoTitleDeleted(bool(true));
    }

    public static void setLegend(Chart chart, LegendPosition position) throws Docx4JException {
        // A null position is rejected rather than read as removal, so removal has only one entry
        // point.
        if (position == null) {
            throw new IllegalArgumentException("no legend position: removeLegend removes it");
        }
        CTChart c = chart.getContents().getChart();
        CTLegend l = c.getLegend();
        // A legend is built only when absent: no overlay, no fill, text from the style's legend
        // entry. An existing legend keeps its formatting, and only its position element is
        // replaced.
        if (l == null) {
            l = new CTLegend();
            l.setOverlay(bool(false));
            l.setSpPr(noFill());
            l.setTxPr(textBody(style(chart).getLegend(), 0, false, lang(chart)));
            l.setParent(c);
            c.setLegend(l);
        }
        CTLegendPos p = new CTLegendPos();
        // LegendPosition's getVal string must match an STLegendPos value for fromValue to map it.
        p.setVal(STLegendPos.fromValue(position.getVal()));
        p.setParent(l);
        l.setLegendPos(p);
    }

    public static void removeLegend(Chart chart) throws Docx4JException {
        chart.getContents().getChart().setLegend(null);
    }


    /** Axis titles and number formats. */

    public static void setAxisTitle(Chart chart, Axis axis, String text) throws Docx4JException {
        // axis() throws IllegalStateException when the first type group has fewer than two axis
        // ids or no axis carries the wanted id. Unlike setTitle, a null text here removes the
        // whole axis title element.
        Object ax = axis(chart, axis);
        if (text == null) {
            invoke(ax, "setTitle", CTTitle.class, null);
            return;
        }
        CTTitle t = (CTTitle) ChartSeries.get(ax, "getTitle");
        // A new axis title gets rot -5400000 in its body properties when the axis position is L or
        // R, otherwise 0. For example, a value axis at L gets the rotated body, while a category
        // axis at B, or one with no axPos, gets 0.
        if (t == null) {
            CTAxPos pos = (CTAxPos) ChartSeries.get(ax, "getAxPos");
            boolean upright = pos != null && (pos.getVal() == STAxPos.L || pos.getVal() == STAxPos.R);
            t = title(style(chart).getAxisTitle(), upright ? -5400000 : 0, lang(chart));
            t.setParent(ax);
            invoke(ax, "setTitle", CTTitle.class, t);
        }
        // An existing axis title keeps its formatting; only its rich text is rebuilt.
        setText(t, text, lang(chart));
    }

    public static void setNumberFormat(Chart chart, Axis axis, String formatCode) throws Docx4JException {
        Object ax = axis(chart, axis);
        // A null formatCode writes "General" with sourceLinked true; any given code is written
        // with sourceLinked false. Each call replaces the axis's numFmt with a new element.
        CTNumFmt f = new CTNumFmt();
        f.setFormatCode(formatCode == null ? "General" : formatCode);
        f.setSourceLinked(formatCode == null);
        f.setParent(ax);
        invoke(ax, "setNumFmt", CTNumFmt.class, f);
    }


    /** Data labels, applied to every series of every type group. */

    public static void setDataLabels(Chart chart, boolean shown) throws Docx4JException {
        // The style and language are read once for all series. Groups whose getSer result is not a
        // List are skipped. Each series gets its own freshly built CTDLbls, because one element
        // can have only one parent; shown false writes null, which removes the labels.
        CTChartStyle style = style(chart);
        String lang = lang(chart);
        for (Object g : groups(chart)) {
            // The pie test decides where dataLabels puts the leader lines.
            boolean pie = g instanceof CTPieChart || g instanceof CTDoughnutChart
                    || g instanceof CTOfPieChart || g instanceof CTPie3DChart;
            Object sers = ChartSeries.get(g, "getSer");
            if (!(sers instanceof List)) {
                continue;
            }
            for (Object s : (List<?>) sers) {
                CTDLbls d = shown ? dataLabels(style, pie, lang) : null;
                if (d != null) {
                    d.setParent(s);
                }
                invoke(s, "setDLbls", CTDLbls.class, d);
            }
        }
    }


    /** Element builders. */

    /** Excel's label pattern: no fill, data-label style, value shown; pies get leader lines directly. */
    private static CTDLbls dataLabels(CTChartStyle style, boolean pie, String lang) {
        // Only the value is shown; legend key, category, series name, percent and bubble size are
        // all switched off. The text body uses the label variant of textBody, with insets and
        // shape autofit.
        CTDLbls d = new CTDLbls();
        d.setSpPr(noFill());
        d.setTxPr(textBody(style.getDataLabel(), 0, true, lang));
        d.setShowLegendKey(bool(false));
        d.setShowVal(bool(true));
        d.setShowCatName(bool(false));
        d.setShowSerName(bool(false));
        d.setShowPercent(bool(false));
        d.setShowBubbleSize(bool(false));
        // Non-pie types switch showLeaderLines off and carry the leader lines
        // in the c15 extension instead
        CTChartLines leader = new CTChartLines();
        leader.setSpPr(lines(style.getLeaderLine()));
        // The extension is attached in both branches; for pies it carries only the URI and no
        // content.
        CTExtension e = new CTExtension();
        e.setUri(LEADER_LINES_URI);
        if (pie) {
            d.setShowLeaderLines(bool(true));
            leader.setParent(d);
            d.setLeaderLines(leader);
        } else {
            d.setShowLeaderLines(bool(false));
            // The c15 ObjectFactory wraps both values as JAXB elements so they can sit in the
            // extension's any list.
            ObjectFactory factory = new ObjectFactory();
            e.getAny().add(factory.createShowLeaderLines(bool(true)));
            e.getAny().add(factory.createLeaderLines(leader));
        }
        CTExtensionList l = new CTExtensionList();
        e.setParent(l);
        l.getExt().add(e);
        l.setParent(d);
        d.setExtLst(l);
        return d;
    }

    /**
     * Builds only the formatting part of a title; setText adds the tx afterwards.
     */
    private static CTTitle title(CTStyleEntry entry, int rot, String lang) {
        CTTitle t = new CTTitle();
        t.setOverlay(bool(false));
        t.setSpPr(noFill());
        CTTextBody tx = textBody(entry, rot, false, lang);
        tx.setParent(t);
        t.setTxPr(tx);
        return t;
    }

    /**
     * The rich body takes deep copies of the txPr's bodyPr and first paragraph pPr, so the visible
     * text matches the txPr formatting without sharing one JAXB object between two parents. A
     * title without txPr gets an empty bodyPr and no pPr. The text goes in as a single run tagged
     * with the chart's language.
     */
    private static void setText(CTTitle t, String text, String lang) {
        if (text == null) {
            t.setTx(null);
            return;
        }
        CTTextBody txPr = t.getTxPr();
        CTTextBody rich = new CTTextBody();
        rich.setBodyPr(txPr != null && txPr.getBodyPr() != null
                ? XmlUtils.deepCopy(txPr.getBodyPr()) : new CTTextBodyProperties());
        rich.setLstStyle(new CTTextListStyle());
        CTTextParagraph p = new CTTextParagraph();
        // Only the first txPr paragraph is consulted; later paragraphs are ignored.
        if (txPr != null && !txPr.getP().isEmpty() && txPr.getP().get(0).getPPr() != null) {
            p.setPPr(XmlUtils.deepCopy(txPr.getP().get(0).getPPr()));
        }
        CTRegularTextRun r = new CTRegularTextRun();
        CTTextCharacterProperties rPr = new CTTextCharacterProperties();
        rPr.setLang(lang);
        r.setRPr(rPr);
        r.setT(text);
        r.setParent(p);
        p.getEGTextRun().add(r);
        p.setParent(rich);
        rich.getP().add(p);
        CTTx tx = new CTTx();
        rich.setParent(tx);
        tx.setRich(rich);
        tx.setParent(t);
        t.setTx(tx);
    }

    /** Builds a {@code c:txPr} from a chart-style entry, Excel's way. */
    static CTTextBody textBody(CTStyleEntry entry, int rot, boolean label, String lang) {
        // Body properties are fixed apart from rot; label true adds the four insets and spAutoFit
        // used for data labels.
        CTTextBodyProperties b = new CTTextBodyProperties();
        b.setRot(rot);
        b.setSpcFirstLastPara(true);
        b.setVertOverflow(STTextVertOverflowType.ELLIPSIS);
        b.setVert(STTextVerticalType.HORZ);
        b.setWrap(STTextWrappingType.SQUARE);
        if (label) {
            b.setLIns(38100);
            b.setTIns(19050);
            b.setRIns(38100);
            b.setBIns(19050);
            b.setSpAutoFit(new CTTextShapeAutofit());
        }
        b.setAnchor(STTextAnchoringType.CTR);
        b.setAnchorCtr(true);
        // The entry's defRPr, completed with the booleans/underline/strike/baseline
        // and a theme-font reference and colour from the style's fontRef
        CTTextCharacterProperties d = entry != null && entry.getDefRPr() != null
                ? XmlUtils.deepCopy(entry.getDefRPr()) : new CTTextCharacterProperties();
        // Only attributes the copied defRPr leaves null are filled in. For example, an entry with
        // b true keeps b true while a missing i becomes false. The copy is deep, so the shared
        // style object is never changed.
        if (d.isB() == null) {
            d.setB(false);
        }
        if (d.isI() == null) {
            d.setI(false);
        }
        if (d.getU() == null) {
            d.setU(STTextUnderlineType.NONE);
        }
        if (d.getStrike() == null) {
            d.setStrike(STTextStrikeType.NO_STRIKE);
        }
        if (d.getBaseline() == null) {
            d.setBaseline(0);
        }
        CTFontReference f = entry == null ? null : entry.getFontRef();
        // The first colour present is copied, in the order scheme, sRGB, scRGB, HSL, system,
        // preset. solidFill is set only if one was found, so a fontRef without a colour leaves any
        // fill from the defRPr in place.
        if (f != null) {
            CTSolidColorFillProperties fill = new CTSolidColorFillProperties();
            if (f.getSchemeClr() != null) {
                fill.setSchemeClr(XmlUtils.deepCopy(f.getSchemeClr()));
            } else if (f.getSrgbClr() != null) {
                fill.setSrgbClr(XmlUtils.deepCopy(f.getSrgbClr()));
            } else if (f.getScrgbClr() != null) {
                fill.setScrgbClr(XmlUtils.deepCopy(f.getScrgbClr()));
            } else if (f.getHslClr() != null) {
                fill.setHslClr(XmlUtils.deepCopy(f.getHslClr()));
            } else if (f.getSysClr() != null) {
                fill.setSysClr(XmlUtils.deepCopy(f.getSysClr()));
            } else if (f.getPrstClr() != null) {
                fill.setPrstClr(XmlUtils.deepCopy(f.getPrstClr()));
            }
            if (fill.getSchemeClr() != null || fill.getSrgbClr() != null || fill.getScrgbClr() != null
                    || fill.getHslClr() != null || fill.getSysClr() != null || fill.getPrstClr() != null) {
                d.setSolidFill(fill);
            }
            // MAJOR gives "+mj-lt", "+mj-ea" and "+mj-cs". NONE sets no fonts, keeping those of
            // the defRPr. Any other idx, including null, gives the "+mn-" names.
            String m = f.getIdx() == STFontCollectionIndex.MAJOR ? "+mj-" : "+mn-";
            if (f.getIdx() != STFontCollectionIndex.NONE) {
                d.setLatin(font(m + "lt"));
                d.setEa(font(m + "ea"));
                d.setCs(font(m + "cs"));
            }
        }
        // The body has a single paragraph holding the default run properties, with an
        // end-paragraph run carrying the language.
        CTTextParagraphProperties pPr = new CTTextParagraphProperties();
        pPr.setDefRPr(d);
        CTTextParagraph p = new CTTextParagraph();
        p.setPPr(pPr);
        CTTextCharacterProperties end = new CTTextCharacterProperties();
        end.setLang(lang);
        p.setEndParaRPr(end);
        CTTextBody t = new CTTextBody();
        t.setBodyPr(b);
        t.setLstStyle(new CTTextListStyle());
        t.getP().add(p);
        return t;
    }

    /**
     * Only the typeface is set, for example "+mn-lt".
     */
    private static TextFont font(String typeface) {
        TextFont f = new TextFont();
        f.setTypeface(typeface);
        return f;
    }

    /** {@code <c:spPr><a:noFill/><a:ln><a:noFill/></a:ln><a:effectLst/></c:spPr>} — what Excel writes for labels and legends. */
    static CTShapeProperties noFill() {
        // New objects are built on every call, so each element that receives them owns its own
        // copy.
        CTShapeProperties sp = new CTShapeProperties();
        sp.setNoFill(new CTNoFillProperties());
        CTLineProperties ln = new CTLineProperties();
        ln.setNoFill(new CTNoFillProperties());
        sp.setLn(ln);
        sp.setEffectLst(new CTEffectList());
        return sp;
    }

    /**
     * Copies the entry's spPr, or starts empty when it is missing, and adds an empty effect list
     * only where none exists.
     */
    private static CTShapeProperties lines(CTStyleEntry entry) {
        CTShapeProperties sp = entry != null && entry.getSpPr() != null
                ? XmlUtils.deepCopy(entry.getSpPr()) : new CTShapeProperties();
        if (sp.getEffectLst() == null) {
            sp.setEffectLst(new CTEffectList());
        }
        return sp;
    }

    /**
     * Each call returns a new CTBoolean, so no instance is shared between parents.
     */
    static CTBoolean bool(boolean v) {
        CTBoolean b = new CTBoolean();
        b.setVal(v);
        return b;
    }


    /** The chart's language, from {@code c:lang}, defaulting to en-US. */
    private static String lang(Chart chart) throws Docx4JException {
        // Falls back to "en-US" when c:lang is missing or has no value.
        CTTextLanguageID l = chart.getContents().getLang();
        return l != null && l.getVal() != null ? l.getVal() : "en-US";
    }

    /** The chart-style part related by the chart part, else Excel's default. */
    static CTChartStyle style(Chart chart) throws Docx4JException {
        // The first relationship whose target is a ChartStylePart wins, and its contents are
        // returned directly rather than copied. A chart with no relationships part, or none of
        // that kind, gets the default.
        if (chart.getRelationshipsPart() != null) {
            for (Relationship r : chart.getRelationshipsPart().getRelationships().getRelationship()) {
                Part p = chart.getRelationshipsPart().getPart(r);
                if (p instanceof ChartStylePart) {
                    return (CTChartStyle) ((ChartStylePart) p).getContents();
                }
            }
        }
        return defaultStyle();
    }

    /** Excel's default chart style, read once from {@code templates/style-201.xml}. */
    private static synchronized CTChartStyle defaultStyle() throws Docx4JException {
        // Synchronized lazy load, with the resource path resolved relative to this class's
        // package. On failure a Docx4JException is thrown and the cache stays null, so the next
        // call tries again.
        if (defaultStyle == null) {
            try (InputStream is = ChartSettings.class.getResourceAsStream("templates/style-201.xml")) {
                defaultStyle = (CTChartStyle) XmlUtils.unwrap(
                        XmlUtils.unmarshal(is, Context.jc));
            } catch (Exception e) {
                throw new Docx4JException("Excel's default chart style couldn't be read", e);
            }
        }
        return defaultStyle;
    }

    /** The type groups under the chart's plot area, unwrapped. */
    static List<Object> groups(Chart chart) throws Docx4JException {
        // Returns an empty list when the chart or plot area is missing; unwrap strips any
        // JAXBElement wrappers so callers get the group objects themselves.
        List<Object> out = new ArrayList<>();
        CTPlotArea pa = chart.getContents().getChart() == null ? null
                : chart.getContents().getChart().getPlotArea();
        if (pa == null) {
            return out;
        }
        for (Object o : pa.getAreaChartOrArea3DChartOrLineChart()) {
            out.add(XmlUtils.unwrap(o));
        }
        return out;
    }

    /** The category or value axis of the first type group. */
    static Object axis(Chart chart, Axis axis) throws Docx4JException {
        // Index 0 of the first group's axId list is treated as the category axis and index 1 as
        // the value axis. For axIds [A, B] with VALUE, the plot area's axes are searched for the
        // first one whose axId equals B.
        List<Object> gs = groups(chart);
        Object ids = gs.isEmpty() ? null : ChartSeries.get(gs.get(0), "getAxId");
        if (!(ids instanceof List) || ((List<?>) ids).size() < 2) {
            throw new IllegalStateException("the chart has no axes");
        }
        long id = ((CTUnsignedInt) ((List<?>) ids).get(axis == Axis.CATEGORY ? 0 : 1)).getVal();
        for (Object o : chart.getContents().getChart().getPlotArea().getValAxOrCatAxOrDateAx()) {
            Object axisObject = XmlUtils.unwrap(o);
            CTUnsignedInt ax = (CTUnsignedInt) ChartSeries.get(axisObject, "getAxId");
            if (ax != null && ax.getVal() == id) {
                return axisObject;
            }
        }
        throw new IllegalStateException("the chart's axis " + id + " is missing");
    }

    /** Invokes a setter on an element object by reflection. */
    static void invoke(Object o, String setter, Class<?> argType, Object value) {
        try {
            // getMethod needs the exact parameter type and finds only public methods. Any
            // reflective failure, including an exception thrown by the setter itself, is wrapped
            // in an IllegalStateException naming the class and setter.
            o.getClass().getMethod(setter, argType).invoke(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(o.getClass().getSimpleName() + "." + setter, e);
        }
    }

}
