/*
 * Resolves a diagram placement into its diagram parts and records which part, if any, is missing.
 * The first of() unwraps an Inline or Anchor, takes its extent as the size and finds the CTRelIds
 * in its graphic data. The second of() follows the dm relationship to the data part and reads the
 * drawing cache's relationship id from the data model's extension list. It then resolves that id
 * on the host, falling back to the main document part only when the host has no such relationship
 * and the candidate shares a model id with the data part. The result is immutable: the data and
 * drawing parts are fixed at construction, while the layout, style and colors parts are looked up
 * again on every getter call.
 */
package org.docx4j.model.diagram;

import jakarta.xml.bind.JAXBElement;

import java.util.HashSet;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTOfficeArtExtension;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.diagram.CTDataModel;
import org.docx4j.dml.diagram.CTPt;
import org.docx4j.dml.diagram.CTRelIds;
import org.docx4j.dml.diagram2008.CTDataModelExtBlock;
import org.docx4j.dml.diagram2008.CTDrawing;
import org.docx4j.dml.diagram2008.CTGroupShape;
import org.docx4j.dml.diagram2008.CTShape;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.DiagramColorsPart;
import org.docx4j.openpackaging.parts.DrawingML.DiagramDataPart;
import org.docx4j.openpackaging.parts.DrawingML.DiagramDrawingPart;
import org.docx4j.openpackaging.parts.DrawingML.DiagramLayoutPart;
import org.docx4j.openpackaging.parts.DrawingML.DiagramStylePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.w3c.dom.Element;

/**
 * The diagram parts of a {@link GraphicData}'s {@link CTRelIds} - the data, layout, style,
 * color and drawing parts. {@link #of} reaches them through the owning part's relationships,
 * falling back to the main document part for a drawing cache the owning part has no
 * relationship to.
 */
public final class DiagramRef {

    /** {@link #getMissing()} reason: the data part names no drawing cache. */
    public static final String NO_CACHE = "no_cache";
    /** {@link #getMissing()} reason: the data part names a drawing cache the package lacks. */
    public static final String CACHE_MISSING = "cache_missing";
    /** {@link #getMissing()} reason: no data part found. */
    public static final String NO_DATA = "no_data";

    /**
     * The part whose relationships the rel ids are resolved against.
     */
    private final Part host;
    private final Object anchor;
    private final CTRelIds relIds;
    private final DiagramDataPart dataPart;
    private final DiagramDrawingPart drawingPart;
    /**
     * Null exactly when drawingPart is set; every constructor call passes one or the other.
     */
    private final String missing;
    /**
     * Copied from the extent's cx, for example an extent of 5486400 gives 5486400 EMU; null when
     * the placement had no extent.
     */
    private final Long width;
    private final Long height;

    private DiagramRef(Part host, Object anchor, CTRelIds relIds, DiagramDataPart dataPart,
            DiagramDrawingPart drawingPart, String missing, Long width, Long height) {
        this.host = host;
        this.anchor = anchor;
        this.relIds = relIds;
        this.dataPart = dataPart;
        this.drawingPart = drawingPart;
        this.missing = missing;
        this.width = width;
        this.height = height;
    }

    /**
     * Resolves the diagram placed by {@code anchorOrInline} (an {@link Anchor} or {@link Inline},
     * bare or wrapped), taking its size from the extent.
     *
     * @return the parts, or {@code null} when it places no diagram
     */
    public static DiagramRef of(Part host, Object anchorOrInline) {
        // XmlUtils.unwrap strips a JAXBElement wrapper, so both the wrapped and the bare forms
        // reach the instanceof checks.
        Object a = XmlUtils.unwrap(anchorOrInline);
        Graphic graphic = null;
        CTPositiveSize2D ext = null;
        if (a instanceof Inline) {
            graphic = ((Inline) a).getGraphic();
            ext = ((Inline) a).getExtent();
        } else if (a instanceof Anchor) {
            graphic = ((Anchor) a).getGraphic();
            ext = ((Anchor) a).getExtent();
        }
        // ids is null when there is no graphic, no graphic data, or no CTRelIds among its content;
        // all of these count as placing no diagram.
        CTRelIds ids = relIds(graphic == null ? null : graphic.getGraphicData());
        if (ids == null) return null;
        return of(host, a, ids, ext == null ? null : Long.valueOf(ext.getCx()),
                ext == null ? null : Long.valueOf(ext.getCy()));
    }

    /**
     * Resolves {@code relIds} within {@code anchor}, with the diagram's size.
     *
     * @return the parts, or {@code null} when {@code relIds} is {@code null}
     */
    public static DiagramRef of(Part host, Object anchor, CTRelIds relIds, Long width, Long height) {
        if (relIds == null) return null;
        // getDm is the data model relationship; everything after this depends on it resolving to a
        // DiagramDataPart.
        Part data = related(host, relIds.getDm());
        // This covers both an unresolved relationship and one that points to a part of another
        // type.
        if (!(data instanceof DiagramDataPart)) {
            return new DiagramRef(host, anchor, relIds, null, null, NO_DATA, width, height);
        }
        DiagramDataPart dataPart = (DiagramDataPart) data;

        String drawingId = drawingRelId(dataPart);
        if (drawingId == null) {
            // the data part names no drawing cache -> no_cache
            return new DiagramRef(host, anchor, relIds, dataPart, null, NO_CACHE, width, height);
        }

        Part drawing = related(host, drawingId);
        // The fallback runs only when the host lacks the relationship id entirely. If the host has
        // the id but it resolves to null or to another part type, the result is CACHE_MISSING with
        // no fallback.
        if (drawing == null && !hasRelationship(host, drawingId)) {
            // the host has no such relationship: look for the drawing through the main document
            // part, and take it only if it belongs to this diagram
            Part main = mainDocumentFallback(host, drawingId);
            // Relationship ids are local to each part, so the same id on the main document part
            // may belong to an unrelated diagram; sameDiagram must confirm a shared model id
            // before the part is taken.
            if (main instanceof DiagramDrawingPart
                    && sameDiagram(dataPart, (DiagramDrawingPart) main)) {
                drawing = main;
            }
        }
        // Catches both a null result and a part that is not a DiagramDrawingPart.
        if (!(drawing instanceof DiagramDrawingPart)) {
            return new DiagramRef(host, anchor, relIds, dataPart, null, CACHE_MISSING, width, height);
        }
        return new DiagramRef(host, anchor, relIds, dataPart, (DiagramDrawingPart) drawing, null, width, height);
    }

    /** True when {@code id} is itself a relationship on {@code host}'s part. */
    private static boolean hasRelationship(Part host, String id) {
        // A null host or a host without a relationships part counts as having no relationship.
        RelationshipsPart rp = host == null ? null : host.getRelationshipsPart();
        return rp != null && rp.getRelationshipByID(id) != null;
    }

    /**
     * True when {@code drawing} has a shape whose model id is one of the data part's points.
     */
    static boolean sameDiagram(DiagramDataPart data, DiagramDrawingPart drawing) {
        CTDataModel model = data.getJaxbElement();
        CTDrawing d = (CTDrawing) (Object) drawing.getJaxbElement();
        // Returns false when either side lacks its point list or shape tree, so a drawing that
        // cannot be checked is never accepted.
        if (model == null || model.getPtLst() == null || d == null || d.getSpTree() == null) {
            return false;
        }
        Set<String> ids = new HashSet<>();
        for (CTPt pt : model.getPtLst().getPt()) {
            // Points without a model id are skipped, so a shape with a null model id can never
            // match.
            if (pt.getModelId() != null) {
                ids.add(pt.getModelId());
            }
        }
        return anyShapeOf(d.getSpTree(), ids);
    }

    /**
     * A depth-first search through nested group shapes that stops at the first shape whose model
     * id is in ids; an empty ids set always gives false.
     */
    private static boolean anyShapeOf(CTGroupShape tree,
            Set<String> ids) {
        for (Object o : tree.getSpOrGrpSp()) {
            Object c = XmlUtils.unwrap(o);
            if ((c instanceof CTShape
                    && ids.contains(((CTShape) c).getModelId()))
                    || (c instanceof CTGroupShape
                        && anyShapeOf((CTGroupShape) c, ids))) {
                return true;
            }
        }
        return false;
    }

    /** The diagram's {@link CTRelIds} from its graphic data, or {@code null}. */
    public static CTRelIds relIds(GraphicData gd) {
        if (gd == null) return null;
        // The first CTRelIds found in the graphic data's content is used, and any later ones are
        // ignored.
        for (Object o : gd.getAny()) {
            Object v = XmlUtils.unwrap(o);
            if (v instanceof CTRelIds) return (CTRelIds) v;
        }
        return null;
    }

    /** The relationship id of the drawing cache, read from {@code dataModelExt/@relId}. */
    static String drawingRelId(DiagramDataPart dataPart) {
        CTDataModel model = dataPart.getJaxbElement();
        if (model == null || model.getExtLst() == null) return null;
        for (CTOfficeArtExtension e : model.getExtLst().getExt()) {
            Object any = e.getAny();
            // An extension's content may arrive wrapped in a JAXBElement, bound to
            // CTDataModelExtBlock, or left as a raw DOM element, so all three forms are handled.
            Object v = any instanceof JAXBElement
                    ? ((JAXBElement<?>) any).getValue() : any;
            if (v instanceof CTDataModelExtBlock) {
                String id = ((CTDataModelExtBlock) v).getRelId();
                // An empty relId is skipped and the scan moves on to the next extension.
                if (id != null && !id.isEmpty()) return id;
            } else if (v instanceof Element
                    && "dataModelExt".equals(((Element) v).getLocalName())) {
                // dataModelExt left as a DOM element
                String id = ((Element) v).getAttribute("relId");
                // The DOM getAttribute call returns an empty string for an absent attribute, so
                // this single check covers both a missing and an empty relId.
                if (!id.isEmpty()) return id;
            }
        }
        return null;
    }

    private static Part related(Part host, String id) {
        // Returns null when the id is not a relationship on the host. Once it is one, the result
        // is whatever getPart returns, which the callers still type-check.
        if (host == null || id == null || id.isEmpty()) return null;
        RelationshipsPart rp = host.getRelationshipsPart();
        return rp == null || rp.getRelationshipByID(id) == null ? null : rp.getPart(id);
    }

    /**
     * Resolves {@code id} via the main document part's relationships, when the host is another
     * part of a {@link WordprocessingMLPackage}. Callers check the result is the cache the data
     * part belongs to before using it.
     */
    private static Part mainDocumentFallback(Part host, String id) {
        OpcPackage pkg = host == null ? null : host.getPackage();
        if (!(pkg instanceof WordprocessingMLPackage)) {
            return null;
        }
        Part main = ((WordprocessingMLPackage) pkg).getMainDocumentPart();
        // Returns null when the host is the main part itself, because related has already tried
        // that part.
        return main == null || main == host ? null : related(main, id);
    }

    public Part getHost() { return host; }
    public Object getAnchor() { return anchor; }
    public CTRelIds getRelIds() { return relIds; }
    public DiagramDataPart getDataPart() { return dataPart; }
    public DiagramLayoutPart getLayoutPart() {
        // Resolved again from the host's relationships on each call rather than cached; null when
        // the relationship is absent or points to another part type. The same holds for the style
        // and colors getters below.
        Part p = relIds == null ? null : related(host, relIds.getLo());
        return p instanceof DiagramLayoutPart ? (DiagramLayoutPart) p : null;
    }
    public DiagramStylePart getStylePart() {
        Part p = relIds == null ? null : related(host, relIds.getQs());
        return p instanceof DiagramStylePart ? (DiagramStylePart) p : null;
    }
    public DiagramColorsPart getColorsPart() {
        Part p = relIds == null ? null : related(host, relIds.getCs());
        return p instanceof DiagramColorsPart ? (DiagramColorsPart) p : null;
    }
    public DiagramDrawingPart getDrawingPart() { return drawingPart; }

    /**
     * The rendered drawing, or {@code null} when {@link #getMissing()} is set.
     */
    public CTDrawing getDrawing() { return drawingPart == null ? null : (CTDrawing) (Object) drawingPart.getJaxbElement(); }

    /** Reason there is no drawing ({@link #NO_DATA}, {@link #NO_CACHE}, {@link #CACHE_MISSING}) or {@code null}. */
    public String getMissing() { return missing; }

    /** The diagram's extent width in EMU, or {@code null} when unknown. */
    public Long getWidth() { return width; }
    /** The diagram's extent height in EMU, or {@code null} when unknown. */
    public Long getHeight() { return height; }
}
