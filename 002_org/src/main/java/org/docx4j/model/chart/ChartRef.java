package org.docx4j.model.chart;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.chart.CTRelId;
import org.docx4j.dml.spreadsheetdrawing.CTAbsoluteAnchor;
import org.docx4j.dml.spreadsheetdrawing.CTOneCellAnchor;
import org.docx4j.dml.spreadsheetdrawing.CTTwoCellAnchor;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A reference to a chart embedded in a host part: the raw embedding,
 * recognised — not parsed.
 *
 * <p>The anchor may be an inline or floating wordprocessingDrawing anchor, a
 * pml or spreadsheetDrawing graphic frame, a spreadsheetDrawing cell or
 * absolute anchor, or a raw XML element. The relationship from the anchor's
 * chart reference resolves to the chart part, which is retained for lazy
 * reading. An anchor whose embedding cannot resolve to a chart part is not a
 * reference.</p>
 *
 * <p>ChartEx parts are detected the same way and read through
 * {@link #readChartEx()}.</p>
 */
public final class ChartRef {

    /**
     * The host owns the relationship that names the chart part; the relationship id is resolved
     * against this part, not the package.
     */
    private final Part host;
    private final Object anchor;
    private final Part chartPart;     // org.docx4j.openpackaging.parts.DrawingML.Chart or ChartExSpacePart
    private final String relationshipId;
    private final String name;        // cNvPr/@name, may be null
    private final String description; // cNvPr/@descr (alt text), may be null
    private final Long width;         // anchor extent cx in EMUs, may be null
    private final Long height;        // anchor extent cy in EMUs, may be null
    /**
     * Recorded so callers can tell a chart found in an mc:Choice branch from one in the Fallback
     * or in plain content.
     */
    private final boolean inChoice;   // inside an mc:AlternateContent Choice
    private static final String R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String A_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";

    private ChartRef(Part host, Object anchor, Part chartPart, String relationshipId,
            String name, String description, Long width, Long height, boolean inChoice) {
        this.host = host;
        this.anchor = anchor;
        this.chartPart = chartPart;
        this.relationshipId = relationshipId;
        this.name = name;
        this.description = description;
        this.width = width;
        this.height = height;
        this.inChoice = inChoice;
    }

    /** This reference re-keyed to another anchor. */
    ChartRef withAnchor(Object anchor) {
        // All other fields, including the resolved chart part and extent, are carried over
        // unchanged.
        return new ChartRef(host, anchor, chartPart, relationshipId, name, description, width, height, inChoice);
    }

    /**
     * Read the chart reference held by an anchor, if any.
     *
     * @param host   the part that carries the relationship (document part, slide, worksheet)
     * @param anchor an anchor holding a chart, as an object or a raw element
     * @return the chart reference, or {@code null} when the anchor references no chart part
     */
    public static ChartRef of(Part host, Object anchor) {
        return of(host, anchor, false);
    }

    /**
     * The same detection, recording whether the anchor was found inside an
     * mc:Choice.
     */
    static ChartRef of(Part host, Object anchor, boolean inChoice) {
        // Raw DOM elements take a separate path that reads the graphicData by namespace instead of
        // through JAXB types.
        Object a = XmlUtils.unwrap(anchor);
        if (a instanceof Element) {
            return of(host, (Element) a, inChoice);
        }
        Graphic graphic = null;
        CTPositiveSize2D ext = null;
        CTNonVisualDrawingProps nv = null;

        if (a instanceof Inline) {
            graphic = ((Inline) a).getGraphic();
            ext = ((Inline) a).getExtent();
            nv = ((Inline) a).getDocPr();
        } else if (a instanceof Anchor) {
            graphic = ((Anchor) a).getGraphic();
            ext = ((Anchor) a).getExtent();
            nv = ((Anchor) a).getDocPr();
        } else if (a instanceof CTGraphicalObjectFrame) {
            CTGraphicalObjectFrame f = (CTGraphicalObjectFrame) a;
            graphic = f.getGraphic();
            // The pml frame stores its size in xfrm; it is copied into a CTPositiveSize2D so
            // make() reads every anchor kind the same way.
            ext = ext(f.getXfrm());
            nv = f.getNvGraphicFramePr() == null ? null : f.getNvGraphicFramePr().getCNvPr();
        } else if (a instanceof org.docx4j.dml.spreadsheetdrawing.CTGraphicalObjectFrame) {
            org.docx4j.dml.spreadsheetdrawing.CTGraphicalObjectFrame f =
                    (org.docx4j.dml.spreadsheetdrawing.CTGraphicalObjectFrame) a;
            graphic = f.getGraphic();
            // The spreadsheetDrawing frame yields no extent here, so width and height stay null.
            nv = f.getNvGraphicFramePr() == null ? null : f.getNvGraphicFramePr().getCNvPr();
        } else if (a instanceof CTTwoCellAnchor) {
            // A two-cell anchor is sized by its cell span, not an extent, so no width or height is
            // recorded.
            return frame(host, a, ((CTTwoCellAnchor) a).getGraphicFrame(), null, inChoice);
        } else if (a instanceof CTOneCellAnchor) {
            return frame(host, a, ((CTOneCellAnchor) a).getGraphicFrame(),
                    ((CTOneCellAnchor) a).getExt(), inChoice);
        } else if (a instanceof CTAbsoluteAnchor) {
            return frame(host, a, ((CTAbsoluteAnchor) a).getGraphicFrame(),
                    ((CTAbsoluteAnchor) a).getExt(), inChoice);
        } else {
            return null;
        }
        return make(host, a, graphic, ext, nv, inChoice);
    }

    /**
     * The same detection over a raw {@code graphicFrame} element.
     */
    private static ChartRef of(Part host, Element frame, boolean inChoice) {
        Element gd = first(frame, A_NS, "graphicData");
        // Without a host there is no relationships part to resolve the id against, so no reference
        // can be formed.
        if (gd == null || host == null) {
            return null;
        }
        String id = null;
        for (Node n = gd.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Any child element named chart in any namespace is accepted; if several exist, the
            // last one's r:id wins.
            if (n instanceof Element && "chart".equals(n.getLocalName())) {
                id = ((Element) n).getAttributeNS(R_NS, "id");
            }
        }
        if (id == null || id.isEmpty()) {
            return null;
        }
        RelationshipsPart rp = host.getRelationshipsPart();
        Part chart = rp == null ? null : rp.getPart(id);
        // Only a Chart or ChartExSpacePart target counts; a relationship to any other part yields
        // null.
        if (!(chart instanceof Chart) && !(chart instanceof ChartExSpacePart)) {
            return null;
        }
        // cNvPr and xfrm are searched in any namespace, since the frame may come from
        // wordprocessing, presentation or spreadsheet markup.
        Element nv = first(frame, null, "cNvPr");
        Element ext = null;
        Element xfrm = first(frame, null, "xfrm");
        if (xfrm != null) {
            ext = first(xfrm, A_NS, "ext");
        }
        Long cx = ext == null ? null : number(ext.getAttribute("cx"));
        Long cy = ext == null ? null : number(ext.getAttribute("cy"));
        // Only a 0 by 0 extent is dropped; a single zero dimension is kept as given.
        if (cx != null && cx == 0L && cy != null && cy == 0L) {
            cx = cy = null; // 0 x 0 is a placeholder, not an extent
        }
        return new ChartRef(host, frame, chart, id,
                nv == null ? null : nv.getAttribute("name"),
                nv == null || !nv.hasAttribute("descr") ? null : nv.getAttribute("descr"),
                cx, cy, inChoice);
    }

    /**
     * The first descendant element with the given local name, in the given
     * namespace, or in any namespace when none is given.
     */
    private static Element first(Element e, String ns, String localName) {
        NodeList l = ns == null
                ? e.getElementsByTagNameNS("*", localName)
                : e.getElementsByTagNameNS(ns, localName);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    private static Long number(String s) {
        try {
            // Blank or non-numeric extent text becomes null rather than failing the whole
            // detection.
            return s == null || s.isEmpty() ? null : Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static ChartRef frame(Part host, Object anchor, org.docx4j.dml.spreadsheetdrawing.CTGraphicalObjectFrame f,
            CTPositiveSize2D ext, boolean inChoice) {
        if (f == null) {
            return null;
        }
        CTNonVisualDrawingProps nv = f.getNvGraphicFramePr() == null ? null : f.getNvGraphicFramePr().getCNvPr();
        return make(host, anchor, f.getGraphic(), ext, nv, inChoice);
    }

    private static CTPositiveSize2D ext(CTTransform2D xfrm) {
        if (xfrm == null || xfrm.getExt() == null) {
            return null;
        }
        CTPositiveSize2D s = new CTPositiveSize2D();
        s.setCx(xfrm.getExt().getCx());
        s.setCy(xfrm.getExt().getCy());
        return s;
    }

    private static ChartRef make(Part host, Object anchor, Graphic graphic, CTPositiveSize2D ext,
            CTNonVisualDrawingProps nv, boolean inChoice) {
        GraphicData gd = graphic == null ? null : graphic.getGraphicData();
        if (gd == null) {
            return null;
        }
        String id = null;
        for (Object o : gd.getAny()) {
            // Both classic c:chart and ChartEx cx:chart references are accepted; any other
            // graphicData content is skipped, and the last match wins.
            if (!ChartBox.isChartReference(o)) {
                continue;
            }
            Object u = XmlUtils.unwrap(o);
            id = u instanceof CTRelId ? ((CTRelId) u).getId()
                    : ((org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTRelId) u).getId();
        }
        if (id == null || host == null) {
            return null;
        }
        RelationshipsPart rp = host.getRelationshipsPart();
        Part chart = rp == null || rp.getRelationshipByID(id) == null ? null : rp.getPart(id);
        if (!(chart instanceof Chart) && !(chart instanceof ChartExSpacePart)) {
            return null; // detached reference or non-chart relationship
        }
        return new ChartRef(host, anchor, chart, id,
                nv == null ? null : nv.getName(),
                nv == null ? null : nv.getDescr(),
                ext == null ? null : Long.valueOf(ext.getCx()),
                ext == null ? null : Long.valueOf(ext.getCy()),
                inChoice);
    }

    public Part getHost() {
        return host;
    }

    public Object getAnchor() {
        return anchor;
    }

    /** The referenced part: a Chart, or a ChartExSpacePart for ChartEx. */
    public Part getChartPart() {
        return chartPart;
    }

    public boolean isChartEx() {
        // A non-ChartEx reference is always a classic Chart, since construction only admits those
        // two part types.
        return chartPart instanceof ChartExSpacePart;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    /** The anchor's non-visual drawing name, or null. */
    public String getName() {
        return name;
    }

    /** The anchor's description — alt text, the chart's accessible label — or null. */
    public String getDescription() {
        return description;
    }

    /** The anchor's extent width in EMUs, or null. */
    public Long getWidth() {
        return width;
    }

    public Long getHeight() {
        return height;
    }

    /** Whether the anchor sits inside an mc:AlternateContent Choice. */
    public boolean isInChoice() {
        return inChoice;
    }

    /** The colors a reading through this host resolves against. */
    public ThemeColors getHostTheme() {
        // The theme is looked up from the host on each call, not cached.
        return ThemeColors.of(host);
    }

    /**
     * Read the chart's model, resolving fills against the host's theme.
     *
     * @return the chart model, or null when the embedded part is ChartEx (read that through {@link #readChartEx()})
     * @throws Docx4JException on an unreadable chart part
     */
    public ChartModel read() throws Docx4JException {
        // A ChartEx part returns null here, so callers must check isChartEx() or handle null.
        return chartPart instanceof Chart ? ChartModel.read((Chart) chartPart, getHostTheme()) : null;
    }

    /**
     * Read a ChartEx chart's model.
     *
     * @return the chart model, or null when the embedded part is classic
     * @throws Docx4JException on an unreadable chart part
     */
    public ChartExModel readChartEx() throws Docx4JException {
        return chartPart instanceof ChartExSpacePart ? ChartExModel.read((ChartExSpacePart) chartPart) : null;
    }
}
