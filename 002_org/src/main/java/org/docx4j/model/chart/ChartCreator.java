package org.docx4j.model.chart;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.chart.CTAxDataSource;
import org.docx4j.dml.chart.CTCatAx;
import org.docx4j.dml.chart.CTDPt;
import org.docx4j.dml.chart.CTDateAx;
import org.docx4j.dml.chart.CTExtension;
import org.docx4j.dml.chart.CTExtensionList;
import org.docx4j.dml.chart.CTExternalData;
import org.docx4j.dml.chart.CTLblAlgn;
import org.docx4j.dml.chart.CTNumData;
import org.docx4j.dml.chart.CTNumDataSource;
import org.docx4j.dml.chart.CTNumFmt;
import org.docx4j.dml.chart.CTNumRef;
import org.docx4j.dml.chart.CTPlotArea;
import org.docx4j.dml.chart.CTSerTx;
import org.docx4j.dml.chart.CTStrRef;
import org.docx4j.dml.chart.CTTickMark;
import org.docx4j.dml.chart.CTTimeUnit;
import org.docx4j.dml.chart.CTUnsignedInt;
import org.docx4j.dml.chart.CTValAx;
import org.docx4j.dml.chart.STLblAlgn;
import org.docx4j.dml.chart.STTickMark;
import org.docx4j.dml.chart.STTimeUnit;
import org.docx4j.dml.spreadsheetdrawing.CTAbsoluteAnchor;
import org.docx4j.dml.spreadsheetdrawing.CTDrawing;
import org.docx4j.dml.spreadsheetdrawing.CTOneCellAnchor;
import org.docx4j.dml.spreadsheetdrawing.CTTwoCellAnchor;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.ChartColorStylePart;
import org.docx4j.openpackaging.parts.DrawingML.ChartStylePart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.TablePart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtElement;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.GroupShape;
import org.pptx4j.pml.Sld;
import org.pptx4j.pml.SldLayout;
import org.pptx4j.pml.SldMaster;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.dorlafen.model.AreaRef;
import org.dorlafen.model.CellRef;
import org.dorlafen.model.SheetCells;
import org.dorlafen.model.Tables;
import org.xlsx4j.org.apache.poi.ss.usermodel.DateUtil;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Sheet;

/**
 * Creates charts from templates:
 * <ul>
 *  <li>{@link #inSheet(WorksheetPart, ChartDefinition, CellRef, AreaRef) on a worksheet, from a model};</li>
 *  <li>{@link #fromCells(WorksheetPart, AreaRef, ChartType, AreaRef) on a worksheet, from cells already there};</li>
 *  <li>{@link #inDocument(WordprocessingMLPackage, ChartDefinition) in a document} or
 *  {@link #inSlide in a slide}, with an embedded workbook holding the data.</li>
 * </ul>
 * {@link #delete(ChartRef)} removes a chart again.
 */
public final class ChartCreator {

    /** The extension under which a series' or a point's unique id is written. */
    private static final String UNIQUE_ID_URI = "{C3380CC4-5D6E-409C-BE32-E72D297353CC}";

    /** A braced GUID; the group is its first eight hex digits. */
    private static final Pattern UNIQUE_ID = Pattern.compile("\\{([0-9A-Fa-f]{8})-[^}]*\\}");

    private final Random ids;
    private final ChartHosting hosting;

    /**
     * The size of an embedded chart when it is placed without one ({@link #inDocument}), in EMU.
     */
    public static final long DEFAULT_WIDTH = 5486400;
    public static final long DEFAULT_HEIGHT = 3200400;

    public ChartCreator() {
        this(new Random());
    }

    /**
     * Creates the ids of the charts' axes, unique ids and parts from the given source.
     * A seeded source makes the result reproducible.
     */
    public ChartCreator(Random ids) {
        // A null source would fail only later when the first id is drawn, so it is refused here.
        if (ids == null) {
            throw new IllegalArgumentException("no source of ids");
        }
        this.ids = ids;
        this.hosting = new ChartHosting(ids);
    }

    // ------------------------------------------------------------------ a model, on a sheet

    /**
     * Writes the model's data as a table starting at {@code dataAt} and places a chart of it
     * at {@code placeAt}, or beside the data when that is {@code null}. The data's area must
     * be empty and overlap no table: it is refused rather than overwritten.
     */
    public ChartRef inSheet(WorksheetPart sheet, ChartDefinition definition, CellRef dataAt,
            AreaRef placeAt) throws Docx4JException {
        SpreadsheetMLPackage workbook = workbook(sheet);
        String name = sheetName(workbook, sheet);
        check(definition);

        int c0 = dataAt.getColumn();
        int r0 = dataAt.getRow();
        AreaRef area = area(definition, name, c0, r0);

        // The area must be empty, a table included: nothing is overwritten.
        SheetCells sc = new SheetCells(workbook, sheet, name);
        for (CellRef c : area.getCells()) {
            Cell cell = sc.getCell(c.getColumn(), c.getRow());
            // A cell with only a style and no value, formula or inline string counts as empty and
            // may be written over.
            if (cell != null && (cell.getV() != null || cell.getF() != null || cell.getIs() != null)) {
                throw new IllegalStateException(new CellRef(name, c.getColumn(), c.getRow())
                        + " isn't empty: the chart's data can't be written over it");
            }
        }
        for (TablePart t : Tables.of(sheet)) {
            AreaRef r = Tables.getRef(t);
            // This is an inclusive rectangle overlap test: the two areas overlap only if they
            // overlap both in columns and in rows.
            if (r.getFirst().getColumn() <= area.getLast().getColumn()
                    && area.getFirst().getColumn() <= r.getLast().getColumn()
                    && r.getFirst().getRow() <= area.getLast().getRow()
                    && area.getFirst().getRow() <= r.getLast().getRow()) {
                throw new IllegalStateException("the chart's data would overlap the table "
                        + t.getContents().getName());
            }
        }

        ChartHosting.write(sc, grid(definition), c0, r0, definition.getDateFormat());

        // The written data becomes a table of its own.
        Tables.create(sc, new AreaRef(new CellRef(null, c0, r0), area.getLast()), ids);
        sc.tidy();

        Chart chart = make(workbook, "/xl/charts/", Host.XLSX, definition.getType(),
                data(definition, name, c0, r0), workbook);
        apply(chart, definition, Host.XLSX);
        return hosting.sheetAnchor(sheet, chart, placeAt != null ? placeAt : beside(area), null, null);
    }

    /** The area the model writes: series across, categories below. */
    private static AreaRef area(ChartDefinition definition, String sheet, int c0, int r0) {
        int series = definition.getGroups().get(0).getSeries().size();
        int points = definition.getCategories().size();
        // The area is one column wider than the series count and one row taller than the
        // categories, to leave room for the category column and the name row. For example, 2
        // series and 3 categories starting at column 0, row 0 give columns 0 to 2 and rows 0 to 3.
        return new AreaRef(new CellRef(sheet, c0, r0), new CellRef(sheet, c0 + series, r0 + points));
    }

    /** The model as rows: the header row with the series' names, then a row per category. */
    private static List<List<Object>> grid(ChartDefinition definition) {
        List<ChartDefinition.Series> series = definition.getGroups().get(0).getSeries();
        List<Object> categories = definition.getCategories();
        List<List<Object>> grid = new ArrayList<>();

        List<Object> top = new ArrayList<>();
        String header = definition.getCategoriesHeader();
        // An empty header is written as null, so the corner cell stays empty.
        top.add(header != null && !header.isEmpty() ? header : null);
        for (ChartDefinition.Series s : series) {
            top.add(s.getName());
        }
        grid.add(top);

        for (int p = 0; p < categories.size(); p++) {
            List<Object> row = new ArrayList<>();
            row.add(categories.get(p));
            for (ChartDefinition.Series s : series) {
                List<Double> v = s.getValues();
                // A series shorter than the categories leaves its trailing cells blank. check()
                // has already refused a series that is longer.
                row.add(p < v.size() ? v.get(p) : null);
            }
            grid.add(row);
        }
        return grid;
    }

    /** Where the model's grid lies and what its categories are. */
    private static Data data(ChartDefinition definition, String sheet, int c0, int r0) {
        List<Object> categories = definition.getCategories();
        Data data = new Data(sheet, true, true, true, c0, r0,
                definition.getGroups().get(0).getSeries().size(), categories.size());
        // The kind is read from the first category only. A mixed list with a leading Double or
        // LocalDate fails on the casts below.
        if (categories.get(0) instanceof Double) {
            data.kind = Kind.NUMBER;
        } else if (categories.get(0) instanceof LocalDate) {
            data.kind = Kind.DATE;
            data.categoryFormat = SheetCells.chartFormatCode(definition.getDateFormat());
            List<LocalDate> days = new ArrayList<>();
            for (Object o : categories) {
                days.add((LocalDate) o);
            }
            data.timeUnit = timeUnit(days);
        }
        return data;
    }

    // ------------------------------------------------------------------ cells already there

    /**
     * Places a chart of the cells in {@code area} (optionally on another sheet) at
     * {@code placeAt}, or beside the data when that is {@code null} and the data is on the
     * same sheet. Whether the first row and column hold names is read from the cells.
     */
    public ChartRef fromCells(WorksheetPart sheet, AreaRef area, ChartType type, AreaRef placeAt)
            throws Docx4JException {
        SpreadsheetMLPackage workbook = workbook(sheet);
        String name = sheetName(workbook, sheet);

        String dataSheet = area.getSheet() == null ? name : area.getSheet();
        SheetCells sc = SheetCells.of(workbook, dataSheet);
        if (sc == null) {
            throw new IllegalArgumentException("the workbook has no worksheet " + dataSheet);
        }

        Data data = read(sc, area);
        Chart chart = make(workbook, "/xl/charts/", Host.XLSX, type, data, workbook);
        apply(chart, ChartDefinition.of(type), Host.XLSX);
        if (placeAt == null) {
            if (!dataSheet.equals(name)) {
                throw new IllegalArgumentException(
                        "where to place the chart: its data is on another sheet");
            }
            placeAt = beside(area);
        }
        return hosting.sheetAnchor(sheet, chart, placeAt, null, null);
    }

    // ------------------------------------------------------------------ into a document

    /** {@link #inDocument(WordprocessingMLPackage, ChartDefinition, long, long) inDocument(pkg, definition, DEFAULT_WIDTH, DEFAULT_HEIGHT)}. */
    public R inDocument(WordprocessingMLPackage pkg, ChartDefinition definition)
            throws Docx4JException {
        return inDocument(pkg, definition, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Builds the chart into the main document: the chart part and its <b>embedded workbook</b>,
     * and a run with the drawing. The sizes are in EMU.
     *
     * @return the run: put it where the chart belongs.
     */
    public R inDocument(WordprocessingMLPackage pkg, ChartDefinition definition,
            long width, long height) throws Docx4JException {
        MainDocumentPart main = pkg.getMainDocumentPart();
        Chart chart = embedded(main, Host.DOCX, definition);
        return hosting.docxRun(main, chart, width, height, null, null);
    }

    /**
     * {@link #inDocument(WordprocessingMLPackage, ChartDefinition)} in a new paragraph at the
     * end of the document.
     */
    public ChartRef inNewParagraph(WordprocessingMLPackage pkg, ChartDefinition definition)
            throws Docx4JException {
        R run = inDocument(pkg, definition);
        P p = new P();
        p.getContent().add(run);
        pkg.getMainDocumentPart().getContent().add(p);
        return ChartRef.of(pkg.getMainDocumentPart(), inline(run));
    }

    /**
     * Builds the chart into a slide at {@code (x, y)} with the size {@code cx × cy} (EMU):
     * the chart part, its <b>embedded workbook</b>, and its <b>graphic frame</b> in the
     * slide, which is returned.
     */
    public CTGraphicalObjectFrame inSlide(SlidePart slide, ChartDefinition definition,
            long x, long y, long cx, long cy) throws Docx4JException {
        Chart chart = embedded(slide, Host.PPTX, definition);
        return (CTGraphicalObjectFrame) hosting.slideFrame(slide, chart, x, y, cx, cy, null, null);
    }

    private static Inline inline(R run) {
        for (Object o : run.getContent()) {
            Object u = XmlUtils.unwrap(o);
            if (u instanceof Drawing) {
                // Only a run's first drawing is used, and it is assumed to be inline, which is how
                // docxRun builds it.
                return (Inline) ((Drawing) u).getAnchorOrInline().get(0);
            }
        }
        throw new IllegalStateException("the run holds no drawing");
    }

    // ------------------------------------------------------------------ embedded charts

    private Chart embedded(Part host, Host kind, ChartDefinition definition) throws Docx4JException {
        check(definition);
        OpcPackage pkg = host.getPackage();
        ChartType type = definition.getType();
        String dir = kind == Host.DOCX ? "/word/" : "/ppt/";

        // The workbook is the type's template, filled with the data.
        byte[] workbook;
        try (InputStream is = template("workbook/" + type.getTemplateName() + ".xlsx")) {
            workbook = IOUtils.toByteArray(is);
        } catch (IOException e) {
            throw new Docx4JException("the " + type + " workbook template couldn't be read", e);
        }
        EmbeddedPackagePart part = hosting.workbook(host, workbook);
        SpreadsheetMLPackage wb = (SpreadsheetMLPackage) EmbeddedWorkbooks.open(part);
        Data data = fill(wb, definition);

        Chart chart = make(pkg, dir + "charts/", kind, type, data, wb);

        // The chart learns where its data lives.
        Relationship r = hosting.relate(chart, part);
        CTExternalData ed = chart.getContents().getExternalData();
        if (ed == null) {
            ed = new CTExternalData();
            ed.setParent(chart.getContents());
            chart.getContents().setExternalData(ed);
        }
        ed.setId(r.getId());
        ed.setAutoUpdate(ChartSettings.bool(false));
        apply(chart, definition, kind);
        return chart;
    }

    /** Writes the model's grid onto the workbook's first sheet. */
    private Data fill(SpreadsheetMLPackage wb, ChartDefinition definition) throws Docx4JException {
        hosting.fill(wb, grid(definition), definition.getDateFormat());
        // fill writes the grid at column 1, row 1 of Sheet1, so the data references start there.
        return data(definition, "Sheet1", 1, 1);
    }

    // ------------------------------------------------------------------ deleting

    /**
     * Removes the chart from its host: the drawing or frame placing it (an alternate content
     * holding it goes whole, with the parts its fallback relates to), then the chart's parts
     * and their content types.
     */
    public static void delete(ChartRef chart) throws Docx4JException {
        Part host = chart.getHost();
        Object anchor = XmlUtils.unwrap(chart.getAnchor());

        List<String> fallbackIds = new ArrayList<>();
        // An alternate content holding the chart is removed first. Only when none is found does
        // removal fall back to the bare run or frame.
        if (host instanceof JaxbXmlPart
                && removeAlternateContent(host instanceof ContentAccessor ? host
                        : ((JaxbXmlPart) host).getJaxbElement(), anchor, fallbackIds)) {
            for (String id : fallbackIds) {
                removeRelationshipAndPart(host, id);
            }
        } else if (anchor instanceof Inline || anchor instanceof Anchor) {
            if (!(host instanceof JaxbXmlPart) || !removeRun((JaxbXmlPart) host, anchor)) {
                throw new IllegalStateException(
                        "the chart's drawing wasn't found in " + host.getPartName());
            }
        } else if (!removeFrom(host instanceof JaxbXmlPart
                ? ((JaxbXmlPart) host).getJaxbElement() : null, anchor)) {
            // A frame, not a run's drawing.
            throw new IllegalStateException(
                    "the chart's frame wasn't found in " + host.getPartName());
        }

        // Drop the chart part and its content types.
        OpcPackage pkg = host.getPackage();
        List<PartName> gone = host.getRelationshipsPart().removePart(chart.getChartPart().getPartName());
        for (PartName n : gone) {
            pkg.getContentTypeManager().removeOverrideContentType(n);
        }
        // Were those the package's last embedded workbooks, its .xlsx default goes too.
        boolean xlsx = false;
        // The scan runs after the chart's parts are removed, so the chart's own embedded workbook
        // no longer counts.
        for (PartName n : pkg.getParts().getParts().keySet()) {
            if ("xlsx".equalsIgnoreCase(n.getExtension())) {
                xlsx = true;
            }
        }
        if (!xlsx) {
            pkg.getContentTypeManager().removeDefaultContentType("xlsx");
        }
    }

    private static void removeRelationshipAndPart(Part host, String id) throws Docx4JException {
        Relationship rel = host.getRelationshipsPart().getRelationshipByID(id);
        // An external target has no part in the package, so only its relationship is left alone.
        Part p = rel == null || "External".equals(rel.getTargetMode()) ? null
                : host.getRelationshipsPart().getPart(rel);
        if (p == null) {
            return;
        }
        for (PartName n : host.getRelationshipsPart().removePart(p.getPartName())) {
            host.getPackage().getContentTypeManager().removeOverrideContentType(n);
        }
    }

    /** Every typed (r:embed/r:link/r:id) relationship the fallback carries. */
    private static final Pattern RELATED = Pattern.compile("\\b\\w+:(?:embed|link|id)=\"(rId[^\"]*)\"");

    /**
     * Removes the first alternate content placing the chart and records the relationships
     * its fallback refers to.
     */
    private static boolean removeAlternateContent(Object node, Object anchor, List<String> fallbackIds) {
        for (List<Object> l : contents(node)) {
            for (int i = 0; i < l.size(); i++) {
                Object u = XmlUtils.unwrap(l.get(i));
                // docx4j's xdr anchors keep no mc:AlternateContent (it is resolved to its Fallback on load)
                Object held = u instanceof AlternateContent ? u : null;
                if (held instanceof AlternateContent
                        && places((AlternateContent) held, anchor)) {
                    AlternateContent.Fallback f = ((AlternateContent) held).getFallback();
                    if (f != null) {
                        for (Object o : f.getAny()) {
                            Matcher m = RELATED.matcher(xml(o));
                            while (m.find()) {
                                fallbackIds.add(m.group(1));
                            }
                        }
                    }
                    // The whole alternate content goes, together with its choice and fallback.
                    // This also covers one held inside a sheet anchor.
                    l.remove(i);
                    return true;
                }
                if (removeAlternateContent(u, anchor, fallbackIds)) {
                    // A run left empty by the removal is dropped as well.
                    if (u instanceof R && ((R) u).getContent().isEmpty()) {
                        l.remove(i);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean places(AlternateContent ac, Object anchor) {
        for (AlternateContent.Choice c : ac.getChoice()) {
            for (Object o : c.getAny()) {
                Object u = XmlUtils.unwrap(o);
                if (u == anchor) {
                    return true;
                }
                if (u instanceof Drawing) {
                    for (Object a : ((Drawing) u).getAnchorOrInline()) {
                        if (XmlUtils.unwrap(a) == anchor) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static String xml(Object o) {
        if (o instanceof Node) {
            return XmlUtils.w3CDomNodeToString((Node) o);
        }
        try {
            return XmlUtils.marshaltoString(o, true, false, Context.jc);
        } catch (RuntimeException e) {
            try {
                return XmlUtils.marshaltoString(o, true, false, org.pptx4j.jaxb.Context.jcPML);
            } catch (RuntimeException e2) {
                // Text that can't be marshalled by either context yields no relationship ids, so
                // the parts behind it are kept.
                return "";
            }
        }
    }

    /** The run holding the anchor loses its drawing; an emptied run is removed too. */
    private static boolean removeRun(JaxbXmlPart<?> host, Object anchor) {
        Object[] found = new Object[2];
        new TraversalUtil(host instanceof ContentAccessor ? ((ContentAccessor) host).getContent()
                : host.getJaxbElement(), new TraversalUtil.CallbackImpl() {
            @Override
            public List<Object> apply(Object o) {
                // Only the first run holding the anchor is recorded. The walk still continues, but
                // finds nothing more.
                if (found[0] == null && o instanceof R) {
                    for (Object c : ((R) o).getContent()) {
                        Object u = XmlUtils.unwrap(c);
                        if (u instanceof Drawing && ((Drawing) u).getAnchorOrInline().contains(anchor)) {
                            found[0] = o;
                            found[1] = c;
                        }
                    }
                    return null;
                }
                return null;
            }
        });
        if (found[0] == null) {
            return false;
        }
        R run = (R) found[0];
        run.getContent().remove(found[1]);
        if (!run.getContent().isEmpty()) {
            return true;
        }
        return removeFrom(host instanceof ContentAccessor ? host : host.getJaxbElement(), run);
    }

    /** Removes an object from wherever it lives in the tree. */
    private static boolean removeFrom(Object tree, Object anchor) {
        if (tree == null) {
            return false;
        }
        // The anchor's own parent list first.
        Object parent = anchor instanceof Child ? ((Child) anchor).getParent() : null;
        if (parent != null && remove(contents(parent), anchor)) {
            return true;
        }
        if (remove(contents(tree), anchor)) {
            return true; // the tree itself holds it
        }
        // Otherwise, walk the tree until a list held it.
        boolean[] done = { false };
        new TraversalUtil(tree instanceof ContentAccessor ? ((ContentAccessor) tree).getContent() : tree,
                new TraversalUtil.CallbackImpl() {
            @Override
            public List<Object> apply(Object o) {
                if (!done[0]) {
                    done[0] = remove(contents(o), anchor);
                }
                return null;
            }

            @Override
            public boolean shouldTraverse(Object o) {
                return !done[0];
            }
        });
        return done[0];
    }

    /** Every list of children {@code o} holds, whatever its JAXB type. */
    private static List<List<Object>> contents(Object o) {
        List<List<Object>> out = new ArrayList<>();
        Object u = XmlUtils.unwrap(o);
        if (u instanceof ContentAccessor) {
            out.add(((ContentAccessor) u).getContent());
        }
        if (u instanceof SdtElement && ((SdtElement) u).getSdtContent() != null) {
            out.add(((SdtElement) u).getSdtContent().getContent());
        }
        if (u instanceof GroupShape) {
            out.add(((GroupShape) u).getSpOrGrpSpOrGraphicFrame());
        }
        if (u instanceof CTDrawing) {
            out.add(((CTDrawing) u).getEGAnchor());
        }
        if (u instanceof Sld) {
            out.add(((Sld) u).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame());
        }
        if (u instanceof SldLayout) {
            out.add(((SldLayout) u).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame());
        }
        if (u instanceof SldMaster) {
            out.add(((SldMaster) u).getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame());
        }
        return out;
    }

    private static boolean remove(List<List<Object>> lists, Object target) {
        for (List<Object> l : lists) {
            for (int i = 0; i < l.size(); i++) {
                // Wrapped elements are compared by their unwrapped value, so both JAXBElement
                // entries and the raw value match.
                if (l.get(i) == target || XmlUtils.unwrap(l.get(i)) == target) {
                    l.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ reading cells

    /** Where the data lies: series where? categories where? what are they? */
    private static final class Data {
        final String sheet;
        final boolean down;        // series run down columns
        final boolean names;       // the series' name row/column exists
        final boolean categories;  // the categories' row/column exists
        final int column;          // the area's first column
        final int row;
        final int series;
        final int points;
        Kind kind = Kind.TEXT;
        String categoryFormat = "General";
        STTimeUnit timeUnit;

        Data(String sheet, boolean down, boolean names, boolean categories, int column, int row,
                int series, int points) {
            this.sheet = sheet;
            this.down = down;
            this.names = names;
            this.categories = categories;
            this.column = column;
            this.row = row;
            this.series = series;
            this.points = points;
        }

        /** The cell holding a series' name (when {@link #names}). */
        AreaRef name(int s) {
            CellRef f = firstValue();
            return down
                    ? area(f.getColumn() + s, row, f.getColumn() + s, row)
                    : area(column, f.getRow() + s, column, f.getRow() + s);
        }

        /** The values range of a series. */
        AreaRef values(int s, int n) {
            CellRef f = firstValue();
            return down
                    ? area(f.getColumn() + s, f.getRow(), f.getColumn() + s, f.getRow() + n - 1)
                    : area(f.getColumn(), f.getRow() + s, f.getColumn() + n - 1, f.getRow() + s);
        }

        /** The categories range (when {@link #categories}). */
        AreaRef categories(int n) {
            CellRef f = firstValue();
            return down
                    ? area(column, f.getRow(), column, f.getRow() + n - 1)
                    : area(f.getColumn(), row, f.getColumn() + n - 1, row);
        }

        /** The first value's cell, past the names and the categories. */
        CellRef firstValue() {
            int dc = down ? (categories ? 1 : 0) : (names ? 1 : 0);
            int dr = down ? (names ? 1 : 0) : (categories ? 1 : 0);
            return new CellRef(sheet, column + dc, row + dr);
        }

        private AreaRef area(int c1, int r1, int c2, int r2) {
            return new AreaRef(new CellRef(sheet, c1, r1, true, true),
                    new CellRef(sheet, c2, r2, true, true));
        }
    }

    /** What kind of data the categories hold — it decides the chart's axis type. */
    private enum Kind {
        TEXT, NUMBER, DATE;
    }

    private static Data read(SheetCells sc, AreaRef area) throws Docx4JException {
        int c0 = area.getFirst().getColumn();
        int r0 = area.getFirst().getRow();
        int cols = area.getColumnCount();
        int rows = area.getRowCount();

        // An empty corner means a header row and a header column; otherwise a first row
        // without numbers, or a first column without numbers other than dates, holds names.
        boolean headerRow;       // the first row holds names
        boolean headerColumn;    // the first column holds names
        Cell corner = sc.getCell(c0, r0);
        // An empty top-left cell is taken as the corner of a table whose first row and column both
        // hold names.
        if (empty(corner)) {
            headerColumn = true;
            headerRow = true;
        } else {
            // A single row can't both hold names and values, so it is never a header row.
            headerRow = rows > 1;
            for (int c = c0; c < c0 + cols && headerRow; c++) {
                if (SheetCells.isNumber(sc.getCell(c, r0))) {
                    headerRow = false;
                }
            }
            headerColumn = cols > 1;
            for (int r = r0 + (headerRow ? 1 : 0); r < r0 + rows && headerColumn; r++) {
                Cell cell = sc.getCell(c0, r);
                // A date in the first column still counts as a category. A number that is not a
                // date means the column holds data.
                if (SheetCells.isNumber(cell) && !isDate(sc, cell)) {
                    headerColumn = false; // (a date in this column is a category, not data)
                }
            }
        }

        int dataRows = rows - (headerRow ? 1 : 0);
        int dataCols = cols - (headerColumn ? 1 : 0);
        if (dataRows < 1 || dataCols < 1) {
            throw new IllegalArgumentException("the area " + area + " holds no values to chart");
        }

        // A square area puts series across rows. For example, a 3×3 data block gives down ==
        // false.
        boolean down = dataRows > dataCols; // series along the longer side
        Data d = down
                ? new Data(sc.getName(), true, headerRow, headerColumn, c0, r0, dataCols, dataRows)
                : new Data(sc.getName(), false, headerColumn, headerRow, c0, r0, dataRows, dataCols);

        if (d.categories) {
            kind(sc, d);
        }
        return d;
    }

    /** What the categories hold: decides the axis type and its number format. */
    private static void kind(SheetCells sc, Data d) throws Docx4JException {
        List<Cell> cells = new ArrayList<>();
        for (CellRef c : d.categories(d.points).getCells()) {
            cells.add(sc.getCell(c.getColumn(), c.getRow()));
        }

        boolean numbers = true;
        Cell first = null;
        // Empty cells are skipped. When every category cell is empty, first stays null and the
        // categories count as text.
        for (Cell c : cells) {
            if (empty(c)) {
                continue;
            }
            if (!SheetCells.isNumber(c)) {
                numbers = false;
            }
            if (first == null) {
                first = c;
            }
        }
        if (numbers && first != null) {
            d.categoryFormat = SheetCells.chartFormatCode(sc.getFormatCode(first));
            if (isDate(sc, first)) {
                d.kind = Kind.DATE;
                List<LocalDate> days = new ArrayList<>();
                boolean date1904 = sc.getWorkbook().getWorkbookPart().isDate1904();
                for (Cell c : cells) {
                    if (SheetCells.isNumber(c)) {
                        // Every numeric cell is taken as a date once the first one is, whatever
                        // the other cells' own formats are.
                        days.add(day(Double.parseDouble(c.getV().trim()), date1904));
                    }
                }
                d.timeUnit = timeUnit(days);
            } else {
                d.kind = Kind.NUMBER;
            }
        } else {
            d.kind = Kind.TEXT;
        }
    }

    private static boolean empty(Cell c) {
        return c == null
                || ((c.getV() == null || c.getV().isEmpty()) && c.getF() == null && c.getIs() == null);
    }

    private static boolean isDate(SheetCells sc, Cell c) throws Docx4JException {
        if (!SheetCells.isNumber(c)) {
            return false;
        }
        String f = sc.getFormatCode(c);
        // A format containing h also shows a time, so such a cell is treated as a number rather
        // than a date category.
        return DateUtil.isADateFormat((int) c.getS(), f)
                && !f.contains("h");
    }

    /**
     * The base time unit of a date axis: years when all dates share day and month, months
     * when they share the day of the month, days otherwise and for fewer than two dates.
     */
    static STTimeUnit timeUnit(List<LocalDate> days) {
        if (days.size() < 2) {
            return STTimeUnit.DAYS;
        }
        boolean sameDay = true;
        boolean sameMonth = true;
        for (LocalDate d : days) {
            if (d.getDayOfMonth() != days.get(0).getDayOfMonth()) {
                sameDay = false;
            }
            if (d.getMonthValue() != days.get(0).getMonthValue()) {
                sameMonth = false;
            }
        }
        // For example, 15 Jan and 15 Mar give months, 1 Jan 2020 and 1 Jan 2021 give years, and 1
        // Jan and 2 Jan give days.
        return !sameDay ? STTimeUnit.DAYS : sameMonth ? STTimeUnit.YEARS : STTimeUnit.MONTHS;
    }

    /** The serial number a date has in the workbook. */
    static double serial(LocalDate d, boolean date1904) {
        if (date1904) {
            return ChronoUnit.DAYS.between(LocalDate.of(1904, 1, 1), d);
        }
        long n = ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), d);
        // Serials below 61 lie before the 1900 system's fictitious 29 February 1900, so they sit
        // one lower than a plain day count from 1899-12-30. For example, 1 January 1900 counts 2
        // days but is serial 1, while 1 March 1900 counts 61 and stays 61.
        return n < 61 ? (double) (n - 1) : n; // below serial 61 the 1900 system is off by one
    }

    private static LocalDate day(double serial, boolean date1904) {
        long n = (long) Math.floor(serial);
        if (date1904) {
            return LocalDate.of(1904, 1, 1).plusDays(n);
        }
        // This is the inverse of serial(): below 61 the day count is one above the serial. So
        // serial 1 maps to 1 January 1900, and serial 61 maps to 1 March 1900. Any fraction is
        // dropped first, so a time of day never moves the date.
        return LocalDate.of(1899, 12, 30).plusDays(n < 61 ? n + 1 : n);
    }

    // ------------------------------------------------------------------ fitting the template

    /** Where the chart is going. */
    private enum Host { XLSX, DOCX, PPTX }

    /**
     * One chart of the type, from the templates, with its style and colours parts, pointed
     * at the data and fitted to it.
     */
    private Chart make(OpcPackage pkg, String dir, Host host, ChartType type, Data data,
            SpreadsheetMLPackage workbook) throws Docx4JException {
        Chart chart;
        ChartStylePart style;
        ChartColorStylePart colors;
        try {
            int n = ChartHosting.next(pkg, dir + "chart", ".xml");
            chart = new Chart(new PartName(dir + "chart" + n + ".xml"));
            style = new ChartStylePart(new PartName(ChartHosting.free(pkg, dir + "style", n)));
            colors = new ChartColorStylePart(new PartName(ChartHosting.free(pkg, dir + "colors", n)));
            chart.setPackage(pkg);
            style.setPackage(pkg);
            colors.setPackage(pkg);

            String folder = host == Host.PPTX ? "pptx/" : "";
            // Clustered columns of dates, outside a slide, have a template of their own.
            String template = host != Host.PPTX && data.kind == Kind.DATE
                    && type == ChartType.COLUMN_CLUSTERED ? "date-axis" : type.getTemplateName();
            try (InputStream is = template(folder + template + ".xml")) {
                chart.unmarshal(is);
            }
            try (InputStream is = template(folder + "style-" + type.getStyleId() + ".xml")) {
                style.unmarshal(is);
            }
            try (InputStream is = template("colors-10.xml")) {
                colors.unmarshal(is);
            }
        } catch (Docx4JException e) {
            throw e;
        } catch (Exception e) {
            throw new Docx4JException("the " + type + " chart template couldn't be read", e);
        }
        // The style and colours parts are related only after all three templates have loaded. A
        // failed load therefore leaves the chart part without dangling relationships.
        chart.addTargetPart(style);  // the chart's two relationships
        chart.addTargetPart(colors);

        // The chart's 1904 switch must match the workbook's.
        chart.getContents().getDate1904().setVal(workbook.getWorkbookPart().isDate1904());

        if (host == Host.DOCX) {
            asWord(chart, type);
        }
        point(chart, type, data);
        // The fit runs after point() has written the references, because it fills the caches from
        // those ranges in the workbook.
        new ChartDataEditor(chart, workbook).fit(data.series, data.points);
        if (type.variesColours()) {
            pointsForEverySeries(chart);
        }
        // Fresh axis ids and unique ids for every chart.
        freshIds(chart);
        return chart;
    }

    /**
     * Fits the chart for a document: no print settings, thinner scatter lines, and in a
     * varying-colours chart every data point gets a unique id derived from its series'.
     */
    private static void asWord(Chart chart, ChartType type) throws Docx4JException {
        chart.getContents().setPrintSettings(null);

        Object group = ChartSettings.groups(chart).get(0);
        for (Object s : (List<?>) ChartSeries.get(group, "getSer")) {
            if (type == ChartType.SCATTER) {
                CTShapeProperties sp = (CTShapeProperties) ChartSeries.get(s, "getSpPr");
                // Only scatter lines at 38100 EMU, which is 3 pt, are thinned, to 1.5 pt. Other
                // widths are kept.
                if (sp != null && sp.getLn() != null
                        && Integer.valueOf(38100).equals(sp.getLn().getW())) {
                    sp.getLn().setW(19050);
                }
            }
            if (!type.variesColours()) {
                continue;
            }
            Element id = uniqueId(ChartSeries.get(s, "getExtLst"));
            if (id == null) {
                continue;
            }
            for (CTDPt d : (List<CTDPt>) ChartSeries.get(s, "getDPt")) {
                Element copy = (Element) id.cloneNode(true);
                String v = copy.getAttribute("val");
                // The point's id: its first eight hex digits are 2 * index + 1.
                if (UNIQUE_ID.matcher(v).matches()) {
                    // substring(9) drops the opening brace and the eight hex digits that the
                    // pattern has just matched, so the dash and the rest of the id are kept.
                    copy.setAttribute("val", "{" + String.format("%08X", 2L * d.getIdx().getVal() + 1)
                            + v.substring(9));
                }
                CTExtension e = new CTExtension();
                e.setUri(UNIQUE_ID_URI);
                e.getAny().add(copy);
                CTExtensionList l = new CTExtensionList();
                l.getExt().add(e);
                e.setParent(l);
                l.setParent(d);
                d.setExtLst(l);
            }
        }
    }

    /** The {@code uniqueId} an extension list holds, if any. */
    private static Element uniqueId(Object extLst) {
        if (!(extLst instanceof CTExtensionList)) {
            return null;
        }
        for (CTExtension e : ((CTExtensionList) extLst).getExt()) {
            if (!UNIQUE_ID_URI.equalsIgnoreCase(e.getUri())) {
                continue;
            }
            for (Object o : e.getAny()) {
                if (o instanceof Element && "uniqueId".equals(((Element) o).getLocalName())) {
                    return (Element) o;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ shaping one chart

    /** Points the chart's series at the data. */
    private static void point(Chart chart, ChartType type, Data data) throws Docx4JException {
        Object group = ChartSettings.groups(chart).get(0);

        List<Object> ser = (List<Object>) ChartSeries.get(group, "getSer");
        // Surplus template series are dropped from the end. A template with fewer series than the
        // data is left for ChartDataEditor.fit to extend afterwards.
        while (ser.size() > data.series) {
            ser.remove(ser.size() - 1);
        }
        // No more points than the template's value references cover.
        int covered = data.points;
        for (Object s : ser) {
            CTNumDataSource v = (CTNumDataSource) ChartSeries.get(s,
                    type == ChartType.SCATTER ? "getYVal" : "getVal");
            covered = Math.min(covered, cells(v.getNumRef().getF()));
        }

        for (int i = 0; i < ser.size(); i++) {
            Object s = ser.get(i);

            CTSerTx tx = (CTSerTx) ChartSeries.get(s, "getTx");
            if (data.names) {
                tx.getStrRef().setF(data.name(i).formatAsString());
            } else {
                ChartSettings.invoke(s, "setTx", CTSerTx.class, null);
            }

            String catGetter = type == ChartType.SCATTER ? "getXVal" : "getCat";
            String catSetter = type == ChartType.SCATTER ? "setXVal" : "setCat";
            if (data.categories) {
                CTAxDataSource cat = new CTAxDataSource();
                String f = data.categories(covered).formatAsString();
                if (data.kind == Kind.TEXT) {
                    CTStrRef r = new CTStrRef();
                    r.setF(f);
                    r.setParent(cat);
                    cat.setStrRef(r);
                } else {
                    CTNumRef r = new CTNumRef();
                    r.setF(f);
                    CTNumData cache = new CTNumData();
                    cache.setFormatCode(data.categoryFormat);
                    cache.setParent(r);
                    r.setNumCache(cache);
                    r.setParent(cat);
                    cat.setNumRef(r);
                }
                cat.setParent(s);
                ChartSettings.invoke(s, catSetter, CTAxDataSource.class, cat);
            } else {
                ChartSettings.invoke(s, catSetter, CTAxDataSource.class, null);
            }

            CTNumDataSource v = (CTNumDataSource) ChartSeries.get(s,
                    type == ChartType.SCATTER ? "getYVal" : "getVal");
            v.getNumRef().setF(data.values(i, covered).formatAsString());

            // Data points beyond the data go.
            List<CTDPt> dPts = (List<CTDPt>) ChartSeries.get(s, "getDPt");
            if (dPts != null) {
                // Only points whose index reaches data.points are removed. A point without an
                // index is kept.
                dPts.removeIf(d -> d.getIdx() != null && d.getIdx().getVal() >= data.points);
            }
        }

        if (type.hasAxes()) {
            axisKind(chart, type, data);
        }
    }

    /** The cells a reference string covers (unions of areas summed). */
    private static int cells(String f) {
        int n = 0;
        for (AreaRef a : AreaRef.parseUnion(f)) {
            n += a.getColumnCount() * a.getRowCount();
        }
        return n;
    }

    /**
     * The category axis' type and number format: dates make a date axis, text and numbers
     * a category axis. A swapped axis carries the old one's properties.
     */
    private static void axisKind(Chart chart, ChartType type, Data data) throws Docx4JException {
        Object ax = ChartSettings.axis(chart, ChartSettings.Axis.CATEGORY);
        CTPlotArea pa = chart.getContents().getChart().getPlotArea();
        List<Object> axes = pa.getValAxOrCatAxOrDateAx();

        if (type == ChartType.SCATTER) {
            // The x values' format travels along when they are numbers or dates.
            ((CTValAx) ax).setNumFmt(data.categories && data.kind != Kind.TEXT
                    ? numFmt(data.categoryFormat, true) : null);
            return;
        }

        if (!data.categories) {
            // category axis isn't used for a chart without categories.
            ChartSettings.invoke(ax, "setNumFmt", CTNumFmt.class, null);
            return;
        }
        if (data.kind == Kind.DATE) {
            // A category axis from the template is converted into a date axis that keeps its id
            // and cross settings, so the value axis still crosses it.
            CTDateAx d = ax instanceof CTDateAx ? (CTDateAx) ax : dateAx((CTCatAx) ax);
            d.setNumFmt(numFmt(data.categoryFormat, true));
            CTTimeUnit u = new CTTimeUnit();
            u.setVal(data.timeUnit);
            d.setBaseTimeUnit(u);
            // replace does nothing when the axis already had the wanted type, so the date format
            // and time unit are set on the axis in place.
            replace(axes, ax, d, pa);
        } else {
            CTCatAx c = ax instanceof CTCatAx ? (CTCatAx) ax : catAx((CTDateAx) ax);
            c.setNumFmt(numFmt(data.kind == Kind.NUMBER ? data.categoryFormat : "General", true));
            replace(axes, ax, c, pa);
        }
    }

    private static CTNumFmt numFmt(String code, boolean linked) {
        CTNumFmt f = new CTNumFmt();
        f.setFormatCode(code);
        f.setSourceLinked(linked);
        return f;
    }

    private static void replace(List<Object> axes, Object from, Object to, Object parent) {
        if (from == to) {
            return; // already the right type
        }
        for (int i = 0; i < axes.size(); i++) {
            if (XmlUtils.unwrap(axes.get(i)) == from) {
                // The replaced axis takes over the old one's place in the list, so the axis order
                // is kept.
                axes.set(i, to);
                // the new axis gets the plot area as its parent
                ChartSettings.invoke(to, "setParent", Object.class, parent);
                return;
            }
        }
    }

    /** A date axis with the category axis' properties and outward major tick marks. */
    private static CTDateAx dateAx(CTCatAx c) {
        CTDateAx d = new CTDateAx();
        d.setAxId(c.getAxId());
        d.setScaling(c.getScaling());
        d.setDelete(c.getDelete());
        d.setAxPos(c.getAxPos());
        d.setMajorGridlines(c.getMajorGridlines());
        d.setMinorGridlines(c.getMinorGridlines());
        d.setTitle(c.getTitle());
        CTTickMark out = new CTTickMark();
        out.setVal(STTickMark.OUT);
        d.setMajorTickMark(out);
        d.setMinorTickMark(c.getMinorTickMark());
        d.setTickLblPos(c.getTickLblPos());
        d.setSpPr(c.getSpPr());
        d.setTxPr(c.getTxPr());
        d.setCrossAx(c.getCrossAx());
        d.setCrosses(c.getCrosses());
        d.setCrossesAt(c.getCrossesAt());
        d.setAuto(c.getAuto());
        d.setLblOffset(c.getLblOffset());
        d.setExtLst(c.getExtLst());
        return d;
    }

    /** A category axis with the date axis' properties, centred labels and multi-level labels. */
    private static CTCatAx catAx(CTDateAx d) {
        CTCatAx c = new CTCatAx();
        c.setAxId(d.getAxId());
        c.setScaling(d.getScaling());
        c.setDelete(d.getDelete());
        c.setAxPos(d.getAxPos());
        c.setMajorGridlines(d.getMajorGridlines());
        c.setMinorGridlines(d.getMinorGridlines());
        c.setTitle(d.getTitle());
        c.setMajorTickMark(d.getMajorTickMark());
        c.setMinorTickMark(d.getMinorTickMark());
        c.setTickLblPos(d.getTickLblPos());
        c.setSpPr(d.getSpPr());
        c.setTxPr(d.getTxPr());
        c.setCrossAx(d.getCrossAx());
        c.setCrosses(d.getCrosses());
        c.setCrossesAt(d.getCrossesAt());
        c.setAuto(d.getAuto());
        CTLblAlgn a = new CTLblAlgn();
        a.setVal(STLblAlgn.CTR);
        c.setLblAlgn(a);
        c.setLblOffset(d.getLblOffset());
        // With NoMultiLvlLbl set to false, categories spanning several columns show as multi-level
        // labels.
        c.setNoMultiLvlLbl(ChartSettings.bool(false));
        c.setExtLst(d.getExtLst());
        return c;
    }

    /** Every series gets copies of the first series' data points. */
    private static void pointsForEverySeries(Chart chart) throws Docx4JException {
        Object group = ChartSettings.groups(chart).get(0);
        List<Object> ser = (List<Object>) ChartSeries.get(group, "getSer");
        // The first series' points, such as their fills, are copied, so each series' points look
        // the same as the first's.
        List<CTDPt> first = (List<CTDPt>) ChartSeries.get(ser.get(0), "getDPt");
        for (int i = 1; i < ser.size(); i++) {
            List<CTDPt> d = (List<CTDPt>) ChartSeries.get(ser.get(i), "getDPt");
            d.clear();
            for (CTDPt p : first) {
                // Each copy gets the new series as its parent, so later lookups through getParent
                // reach the right series.
                CTDPt c = XmlUtils.deepCopy(p);
                c.setParent(ser.get(i));
                d.add(c);
            }
        }
    }

    /**
     * Gives the chart's axes fresh ids, and its series' and points' unique ids fresh
     * suffixes.
     */
    private void freshIds(Chart chart) throws Docx4JException {
        CTPlotArea pa = chart.getContents().getChart().getPlotArea();
        Set<Long> used = new HashSet<>();
        Map<Long, Long> map = new HashMap<>();
        for (Object o : pa.getValAxOrCatAxOrDateAx()) {
            CTUnsignedInt id = (CTUnsignedInt) ChartSeries.get(XmlUtils.unwrap(o), "getAxId");
            long n;
            // Ids are drawn from 1 to Integer.MAX_VALUE - 1, so zero is never drawn. The set
            // rejects a repeat, so no two axes of one chart share an id.
            do {
                n = 1 + ids.nextInt(Integer.MAX_VALUE - 1);
            } while (!used.add(n));
            // This maps each old id to its new one. It is kept so that the crossAx values and the
            // groups' axis references, which use the old ids, can be rewritten consistently in the
            // loops below.
            map.put(id.getVal(), n);
        }
        // This is a second pass because an axis' crossAx can name an axis later in the list, whose
        // new id is known only once the first pass is done.
        for (Object o : pa.getValAxOrCatAxOrDateAx()) {
            Object a = XmlUtils.unwrap(o);
            for (String g : new String[] { "getAxId", "getCrossAx" }) {
                CTUnsignedInt u = (CTUnsignedInt) ChartSeries.get(a, g);
                if (u != null && map.containsKey(u.getVal())) {
                    u.setVal(map.get(u.getVal()));
                }
            }
        }

        // The groups refer to the axes by id too; their series' unique ids share one suffix.
        String suffix = new UUID(ids.nextLong(), ids.nextLong()).toString()
                .toUpperCase(Locale.ROOT).substring(8);
        String points = null; // one suffix shared by every point
        for (Object g : ChartSettings.groups(chart)) {
            Object ax = ChartSeries.get(g, "getAxId");
            if (ax instanceof List) {
                for (CTUnsignedInt u : (List<CTUnsignedInt>) ax) {
                    if (map.containsKey(u.getVal())) {
                        u.setVal(map.get(u.getVal()));
                    }
                }
            }
            Object sers = ChartSeries.get(g, "getSer");
            if (!(sers instanceof List)) {
                continue;
            }
            for (Object s : (List<?>) sers) {
                suffix(ChartSeries.get(s, "getExtLst"), suffix);
                Object dPts = ChartSeries.get(s, "getDPt");
                if (!(dPts instanceof List)) {
                    continue;
                }
                for (Object d : (List<?>) dPts) {
                    if (uniqueId(((CTDPt) d).getExtLst()) == null) {
                        continue;
                    }
                    // The suffix is drawn lazily, so a chart without point unique ids consumes no
                    // extra values from the id source. This keeps seeded output the same for such
                    // charts.
                    if (points == null) {
                        points = new UUID(ids.nextLong(), ids.nextLong()).toString()
                                .toUpperCase(Locale.ROOT).substring(8);
                    }
                    suffix(((CTDPt) d).getExtLst(), points);
                }
            }
        }
    }

    /** Gives a list's {@code uniqueId} extensions the suffix, keeping their first eight digits. */
    private static void suffix(Object extLst, String suffix) {
        if (!(extLst instanceof CTExtensionList)) {
            return;
        }
        for (CTExtension e : ((CTExtensionList) extLst).getExt()) {
            if (!UNIQUE_ID_URI.equalsIgnoreCase(e.getUri())) {
                continue;
            }
            for (int i = 0; i < e.getAny().size(); i++) {
                Object o = e.getAny().get(i);
                if (o instanceof Element
                        && "uniqueId".equals(((Element) o).getLocalName())) {
                    // The element is replaced by a clone rather than edited in place, so a node
                    // shared with another extension, such as a point's copy, is not changed
                    // through it.
                    Element copy = (Element) ((Element) o).cloneNode(true);
                    Matcher m = UNIQUE_ID.matcher(copy.getAttribute("val"));
                    if (m.matches()) {
                        copy.setAttribute("val", "{" + m.group(1) + suffix + "}");
                    }
                    e.getAny().set(i, copy);
                }
            }
        }
    }

    // ------------------------------------------------------------------ options

    /** Applies the options a definition carries: title, legend, axes and data labels. */
    private static void apply(Chart chart, ChartDefinition d, Host host) throws Docx4JException {
        ChartType type = d.getType();

        int series = 0;
        for (Object g : ChartSettings.groups(chart)) {
            Object s = ChartSeries.get(g, "getSer");
            if (s instanceof List) {
                series += ((List<?>) s).size();
            }
        }
        // On a sheet, the legend follows the series count.
        boolean legend = chart.getContents().getChart().getLegend() != null;
        // A single series on a sheet loses its legend unless its colours vary by point, since then
        // the legend names the points rather than the series.
        if (host == Host.XLSX && series == 1 && !type.variesColours() && legend) {
            ChartSettings.removeLegend(chart);
        }
        // Several series on a sheet always get a legend at the bottom if the template has none. An
        // explicit legend in the definition, applied below, still overrides this.
        if (host == Host.XLSX && series > 1 && !legend) {
            ChartSettings.setLegend(chart, LegendPosition.BOTTOM);
        }

        if (d.getTitle() != null) {
            ChartSettings.setTitle(chart, d.getTitle());
        } else if (d.isTitleDeleted()) {
            ChartSettings.removeTitle(chart);
        }
        if (d.getLegend() != null) {
            ChartSettings.setLegend(chart, d.getLegend());
        } else if (d.isLegendDeleted()) {
            ChartSettings.removeLegend(chart);
        }

        ChartDefinition.Group g = d.getGroups().get(0);
        for (ChartSettings.Axis a : ChartSettings.Axis.values()) {
            ChartDefinition.Axis def = a == ChartSettings.Axis.CATEGORY ? g.getCategoryAxis() : g.getValueAxis();
            if (def.getTitle() != null) {
                ChartSettings.setAxisTitle(chart, a, def.getTitle());
            }
            if (def.getNumberFormat() != null) {
                ChartSettings.setNumberFormat(chart, a, def.getNumberFormat());
            }
        }
        if (d.isDataLabels()) {
            ChartSettings.setDataLabels(chart, true);
        }
    }

    private static void check(ChartDefinition d) {
        // Only the first group is used throughout, so a definition with several groups is refused
        // up front.
        if (d.getGroups().size() > 1) {
            throw new UnsupportedOperationException(
                    "combination charts (more than one group) come later");
        }
        ChartDefinition.Group g = d.getGroups().get(0);
        if (g.getSeries().isEmpty()) {
            throw new IllegalArgumentException("the definition has no series");
        }
        if (d.getCategories().isEmpty()) {
            throw new IllegalArgumentException("the definition has no categories");
        }
        for (ChartDefinition.Series s : g.getSeries()) {
            if (s.getValues().size() > d.getCategories().size()) {
                throw new IllegalArgumentException(
                        "the series " + s.getName() + " has more values than there are categories");
            }
        }
        // Chart types without axes can't take axis titles or number formats, so these are refused
        // rather than silently ignored.
        if (!g.getType().hasAxes()) {
            for (ChartDefinition.Axis a : new ChartDefinition.Axis[] { g.getCategoryAxis(), g.getValueAxis() }) {
                if (a.getTitle() != null || a.getNumberFormat() != null) {
                    throw new IllegalArgumentException("a " + g.getType() + " chart has no axes");
                }
            }
        }
    }

    // ------------------------------------------------------------------ plumbing

    /** The cells right of the data, one column apart, at the data's first row. */
    private static AreaRef beside(AreaRef data) {
        // This adds 2 so that one blank column separates the data from the chart. For example,
        // data ending at column 3 places the chart from column 5 to column 12.
        int c = data.getLast().getColumn() + 2;
        int r = data.getFirst().getRow();
        return new AreaRef(new CellRef(null, c, r),
                new CellRef(null, c + DEFAULT_COLUMNS - 1, r + DEFAULT_ROWS - 1));
    }

    /** The columns a chart placed beside its data spans. */
    private static final int DEFAULT_COLUMNS = 8;
    /** The rows a chart placed beside its data spans. */
    private static final int DEFAULT_ROWS = 15;

    private static InputStream template(String name) throws Docx4JException {
        InputStream is = ChartCreator.class.getResourceAsStream("templates/" + name);
        if (is == null) {
            throw new Docx4JException("no chart template " + name);
        }
        return is;
    }

    private static SpreadsheetMLPackage workbook(WorksheetPart sheet) {
        if (!(sheet.getPackage() instanceof SpreadsheetMLPackage)) {
            throw new IllegalArgumentException("the worksheet isn't in a workbook");
        }
        return (SpreadsheetMLPackage) sheet.getPackage();
    }

    /** The name the workbook gives the worksheet. */
    static String sheetName(SpreadsheetMLPackage workbook, WorksheetPart part) throws Docx4JException {
        WorkbookPart wb = workbook.getWorkbookPart();
        for (Sheet s : wb.getContents().getSheets().getSheet()) {
            // The worksheet is matched by part identity through the workbook's relationships, so
            // its name is the one the workbook lists.
            if (wb.getRelationshipsPart().getPart(s.getId()) == part) {
                return s.getName();
            }
        }
        throw new IllegalArgumentException("the worksheet isn't one of its workbook's sheets");
    }
}
