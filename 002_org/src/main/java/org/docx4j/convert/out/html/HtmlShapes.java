/*
 * Renders Word drawings as HTML: DrawingML shapes, groups, canvases, SmartArt and WordArt, and the
 * VML inside w:pict, each become an inline-block span sized in points. The span holds an
 * absolutely placed SVG from the installed ShapeDrawer and, for shapes with text, flex-column text
 * spans laid over the same box. Box and VmlBox return those containers in lists parallel to their
 * shapes; the caller fills each container, then runs phrasing on it. The XSLT entries unmarshal
 * the current node, build in a fresh document and return a fragment. Drawing failures go to
 * ConversionReport rather than being thrown, and SVG ids get a per-part prefix.
 */
package org.docx4j.convert.out.html;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Unmarshaller;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingCanvas.CTWordprocessingCanvas;
import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingGroup.CTWordprocessingGroup;
import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTWordprocessingShape;
import org.docx4j.convert.out.ConversionReport;
import org.docx4j.convert.out.common.AbstractWmlConversionContext;
import org.docx4j.dml.CTGvmlGroupShape;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.jaxb.JaxbValidationEventHandler;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.model.diagram.DiagramRef;
import org.docx4j.model.images.WordXmlPictureE10;
import org.docx4j.model.shapes.ShapeDrawer;
import org.docx4j.model.shapes.ShapeGeometry;
import org.docx4j.model.shapes.ShapeOutlines;
import org.docx4j.model.shapes.ShapeText;
import org.docx4j.model.shapes.SvgIds;
import org.docx4j.model.shapes.VmlGeometry;
import org.docx4j.model.shapes.VmlGroup;
import org.docx4j.model.shapes.VmlShapes;
import org.docx4j.model.shapes.VmlTextBoxes;
import org.docx4j.model.shapes.VmlWordArt;
import org.docx4j.model.shapes.WordArtText;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.vml.CTGroup;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.CTTextbox;
import org.docx4j.vml.ObjectFactory;
import org.docx4j.vml.VmlAllCoreAttributes;
import org.docx4j.vml.VmlShapeElements;
import org.docx4j.vml.officedrawing.STTrueFalse;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.CTPictureBase;
import org.docx4j.wml.Pict;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Paints DrawingML and VML shapes in the HTML family: a CSS-positioned
 * <code>&lt;span&gt;</code> holding an inline <code>&lt;svg&gt;</code>, the
 * shape's text in native HTML laid over it.
 *
 * <p>The text is laid out here; the SVG carries the shape it sits on.
 * {@link #phrasing(Element)} turns the block paragraphs inside a text
 * container into flex-safe spans.</p>
 */
public final class HtmlShapes {

    private static final Logger log = LoggerFactory.getLogger(HtmlShapes.class);

    /**
     * Static helpers only; no instances are made.
     */
    private HtmlShapes() {
    }

    static final String SVG_NS = "http://www.w3.org/2000/svg";
    /**
     * Class on every outer box span this class creates, DrawingML, VML and WordArt alike; the
     * diagram box carries it next to DIAGRAM_CLASS.
     */
    public static final String BOX_CLASS = "docx4j-shape";
    /**
     * Class on each text container span: both the positioned flex containers and the plain
     * inline-block spans used when a VML text box or group has no size.
     */
    public static final String TEXT_CLASS = "docx4j-shape-text";
    /** The least width or height a box is given, in points. */
    private static final double LEAST_EXTENT_PT = 0.01;
    /**
     * Added after BOX_CLASS on a SmartArt box, so that span's class reads "docx4j-shape
     * docx4j-smartart".
     */
    public static final String DIAGRAM_CLASS = "docx4j-smartart";

    /**
     * What this class put in the DOM: the box element, and the shapes whose
     * text it lays down with their text containers.
     */
    public static final class Box {
        /**
         * The outer span, created in the document handed to create; the caller puts it into its
         * own output.
         */
        public final Element element;
        /** Parallel to {@link #texts}: the shapes whose text this lays down. */
        public final List<CTWordprocessingShape> shapes;
        /**
         * One entry per shape in shapes: the text container for that shape, or null when the shape
         * has no text or no drawn box, so the caller skips nulls while keeping the index.
         */
        public final List<Element> texts;

        /**
         * Package-private, so only this package builds boxes; the lists are stored as given.
         */
        Box(Element element, List<CTWordprocessingShape> shapes, List<Element> texts) {
            this.element = element;
            this.shapes = shapes;
            this.texts = texts;
        }
    }

    // =====================================================================
    // DrawingML: the fragment the <w:drawing> element maps to
    // =====================================================================

    /**
     * The shape, group, canvas or group shape inside the anchor's or
     * inline's graphic data, or null.
     */
    public static Object graphic(Object anchorOrInline) {
        // Only an Anchor or an Inline carries a graphic; any other argument, null included, yields
        // null here.
        Graphic g = anchorOrInline instanceof Anchor ? ((Anchor) anchorOrInline).getGraphic()
            : anchorOrInline instanceof Inline ? ((Inline) anchorOrInline).getGraphic() : null;
        if (g == null || g.getGraphicData() == null) {
            return null;
        }

        // A shape in the dedicated wordprocessingShape slot wins over anything in the any list.
        if (g.getGraphicData().getWordprocessingShape() != null) {
            return g.getGraphicData().getWordprocessingShape();
        }
        // Otherwise the first shape, group, canvas or group shape found in the any list is
        // returned, in list order; other content is passed over.
        for (Object o : g.getGraphicData().getAny()) {
            // Entries may be wrapped in a JAXBElement or be the bound object itself; both forms
            // are unwrapped before their types are compared.
            Object v = o instanceof JAXBElement ? ((JAXBElement<?>) o).getValue() : o;
            if (v instanceof CTWordprocessingShape || v instanceof CTWordprocessingGroup
                || v instanceof CTWordprocessingCanvas || v instanceof CTGvmlGroupShape) {
                return v;
            }
        }
        return null;
    }

    /**
     * The painted box, or null when there is no graphic or extent, or a
     * floating shape that takes no space has nothing to show.
     */
    public static Box create(
            AbstractWmlConversionContext context,
            Object anchorOrInline,
            Document document) {
        Object graphic = graphic(anchorOrInline);
        CTPositiveSize2D extent = anchorOrInline instanceof Anchor ? ((Anchor) anchorOrInline).getExtent()
            : anchorOrInline instanceof Inline ? ((Inline) anchorOrInline).getExtent() : null;
        // The drawing is dropped only when both sides are zero or negative; a single zero side, as
        // a line may have, still gets a box, floored below at LEAST_EXTENT_PT.
        if (graphic == null || extent == null || (extent.getCx() <= 0 && extent.getCy() <= 0)) {
            return null;
        }

        // EMUs to points at 12700 per point: cx 914400 gives 72pt, and cx 0 with a positive cy
        // gives the 0.01pt floor, so neither side reaches zero.
        double w = Math.max(LEAST_EXTENT_PT, extent.getCx() / 12700.0);
        double h = Math.max(LEAST_EXTENT_PT, extent.getCy() / 12700.0);

        // WordArt is drawn whole, its text included; anything else falls
        // through to the plain shape drawing.
        if (graphic instanceof CTWordprocessingShape) {
            // wordArt returns null for a shape that isn't WordArt, when there is no drawer or
            // package, and when drawing fails, so each of those falls through to the plain drawing
            // below.
            Box art = wordArt(context, (CTWordprocessingShape) graphic,
                extent.getCx(), extent.getCy(), document, anchorOrInline);
            if (art != null) {
                return art;
            }
        }

        // Null when no drawer is installed or drawing threw; an empty drawing also counts as
        // painting nothing.
        ShapeDrawer.Drawing drawn = draw(context, graphic, extent.getCx(), extent.getCy());
        boolean paints = drawn != null && !drawn.isEmpty();

        // The shapes holding text we must lay out, also inside groups and canvases.
        List<CTWordprocessingShape> shapes = ShapeText.textBoxes(graphic);
        // Each drawn shape's box and its outlines.
        Map<Object, Rectangle2D> boxes = new IdentityHashMap<>();
        // Keyed by identity, so each entry matches the very shape object that ShapeText.textBoxes
        // returned, whatever that type's equals does.
        Map<Object, ShapeOutlines> outlines = new IdentityHashMap<>();
        // A lone shape's text box is the whole extent at the origin; its outlines come from the
        // drawing when there is one, else straight from its spPr, so insets can still follow the
        // geometry without a drawer.
        if (graphic instanceof CTWordprocessingShape) {
            boxes.put(graphic, new Rectangle2D.Double(0, 0, extent.getCx() / 12700.0, extent.getCy() / 12700.0));
            outlines.put(graphic, drawn != null ? drawn.getOutlines()
                : outlines((CTWordprocessingShape) graphic, extent.getCx(), extent.getCy()));
        } else if (drawn != null) {
            // For groups and canvases each child's box and outlines come only from the drawing;
            // with no drawing both maps stay empty and no text is laid for those children.
            for (ShapeDrawer.Child c : drawn.getChildren()) {
                boxes.put(c.getChild(), c.getBox());
                outlines.put(c.getChild(), c.getOutlines());
            }
        }

        // Becomes true when at least one text-holding shape also has a box; a shape with text but
        // no box doesn't count.
        boolean text = false;
        for (CTWordprocessingShape wsp : shapes) {
            if (ShapeText.hasText(wsp) && boxes.containsKey(wsp)) {
                text = true;
            }
        }

        // A floating shape that paints nothing, holds no text and takes no
        // space in the flow is left out silently.
        if (!paints && !text && anchorOrInline instanceof Anchor && takesNoSpace((Anchor) anchorOrInline)) {
            return null;
        }

        // An inline-block sits on the text line and takes the extent's size; position:relative
        // makes it the origin for the absolutely placed SVG and text containers.
        Element box = document.createElement("span");
        box.setAttribute("class", BOX_CLASS);
        box.setAttribute("style",
            "display:inline-block;position:relative;vertical-align:bottom;"
                + "width:" + pt(w) + ";height:" + pt(h));
        // A box holding text gets no img role, since role img would present its children to
        // assistive tools as a single image.
        if (!text) {
            // With no text the box is the shape: a labelled image.
            box.setAttribute("role", "img");
            box.setAttribute("aria-label", label(anchorOrInline));
        }

        if (paints) {
            // The drawing's SVG root is imported, deep, into the target document; its viewBox
            // spans the extent in points, so one user unit is one point, and preserveAspectRatio
            // none stretches it exactly to the box.
            Element svg = (Element) document.importNode(drawn.toSvg().getDocumentElement(), true);
            svg.setAttribute("width", pt(w));
            svg.setAttribute("height", pt(h));
            svg.setAttribute("viewBox", "0 0 " + num(w) + " " + num(h));
            svg.setAttribute("preserveAspectRatio", "none");
            // A stroke can reach past its viewBox; clipping there would cut
            // the shape.
            svg.setAttribute("overflow", "visible");
            svg.setAttribute("style", "position:absolute;left:0;top:0;overflow:visible");
            svg.setAttribute("aria-hidden", "true");
            // The header and the body draw independently; keep their ids apart.
            SvgIds.prefix(svg, idPrefix(context, anchorOrInline));
            box.appendChild(svg);
        }

        // The text containers, one per text-holding shape with a box. They
        // are flex containers, so phrasing() later turns their paragraphs
        // into spans to keep inline formatting from being blockified.
        List<Element> texts = new ArrayList<>();
        // Every text-holding shape adds exactly one entry to texts, so the list stays parallel to
        // shapes.
        for (CTWordprocessingShape wsp : shapes) {
            Rectangle2D b = boxes.get(wsp);
            if (b == null || !ShapeText.hasText(wsp)) {
                texts.add(null); // keep the parallel list
                continue;
            }
            // outlines.get may be null when no outlines were found for the shape; it is passed on
            // as it is.
            Element t = textContainer(document, wsp, b, outlines.get(wsp));
            box.appendChild(t);
            texts.add(t);
        }
        // shapes and texts have the same length; the caller fills each non-null container and then
        // calls phrasing on it.
        return new Box(box, shapes, texts);
    }

    /**
     * A DrawingML SmartArt diagram painted in its extent, labelled as a
     * figure. Null when there is no diagram or extent, or a floating
     * diagram that takes no space paints nothing.
     */
    public static Element diagram(
            AbstractWmlConversionContext context,
            Object anchorOrInline,
            Document document) {
        // The current part is handed to DiagramRef.of with the anchor or inline; a null context
        // gives a null host.
        Part host = context == null ? null : context.getCurrentPart();
        DiagramRef ref = DiagramRef.of(host, anchorOrInline);
        // Width and height may be absent; as in create, only both being non-positive drops the
        // diagram.
        if (ref == null || ref.getWidth() == null || ref.getHeight() == null
            || (ref.getWidth() <= 0 && ref.getHeight() <= 0)) {
            return null;
        }
        long cx = ref.getWidth();
        long cy = ref.getHeight();
        // EMUs to points, 12700 per point, with the same 0.01pt floor as create.
        double w = Math.max(LEAST_EXTENT_PT, cx / 12700.0);
        double h = Math.max(LEAST_EXTENT_PT, cy / 12700.0);

        ShapeDrawer drawer = ShapeDrawer.getDrawer();
        ShapeDrawer.Drawing drawn = null;
        // Without a drawer the box is still built, empty, so the diagram keeps its space in the
        // layout; the warning records that it wasn't drawn.
        if (drawer == null) {
            ConversionReport.warn(log, "render.smartart.not_drawn",
                "a SmartArt diagram isn't drawn in HTML: no ShapeDrawer (docx4j-chart-render) on the classpath, "
                    + "its extent left empty (CR-082)");
        } else {
            try {
                // A drawer that can't draw SmartArt signals it with UnsupportedOperationException,
                // reported as not drawn; any other runtime failure is reported as bad geometry.
                // Both leave drawn null and the box empty.
                drawn = drawer.drawDiagram(ref, ThemeColors.of(context.getWmlPackage()));
            } catch (UnsupportedOperationException e) {
                ConversionReport.warn(log, "render.smartart.not_drawn",
                    "a SmartArt diagram isn't drawn in HTML: " + drawer.getClass().getName()
                        + " doesn't draw SmartArt, its extent left empty (CR-082)");
            } catch (RuntimeException e) {
                ConversionReport.warnLeftOut(log, "render.shape.bad_geometry",
                    "a SmartArt diagram couldn't be drawn in HTML: " + e, e);
            }
        }
        boolean paints = drawn != null && !drawn.isEmpty();
        // Nothing drawn, floating and taking no space: nothing to show.
        if (!paints && anchorOrInline instanceof Anchor && takesNoSpace((Anchor) anchorOrInline)) {
            return null;
        }

        Element box = document.createElement("span");
        box.setAttribute("class", BOX_CLASS + " " + DIAGRAM_CLASS);
        box.setAttribute("style",
            "display:inline-block;position:relative;vertical-align:bottom;"
                + "width:" + pt(w) + ";height:" + pt(h));
        // A diagram is a figure.
        box.setAttribute("role", "figure");
        // Labelled by docPr descr, else name, else "Diagram".
        box.setAttribute("aria-label", label(anchorOrInline, "Diagram"));

        if (paints) {
            Element svg = (Element) document.importNode(drawn.toSvg().getDocumentElement(), true);
            svg.setAttribute("width", pt(w));
            svg.setAttribute("height", pt(h));
            svg.setAttribute("viewBox", "0 0 " + num(w) + " " + num(h));
            svg.setAttribute("preserveAspectRatio", "none");
            // A diagram without a stored drawing clips at its box; one with
            // its stored drawing may overflow it.
            String overflow = ref.getDrawing() == null ? "hidden" : "visible";
            svg.setAttribute("overflow", overflow);
            svg.setAttribute("style", "position:absolute;left:0;top:0;overflow:" + overflow);
            // Ids come from the part name and docPr id, as for shapes, so the header's and the
            // body's SVG ids stay apart.
            SvgIds.prefix(svg, idPrefix(context, anchorOrInline));
            box.appendChild(svg);
        }
        return box;
    }

    /**
     * The <code>&lt;xsl:for-each&gt;</code> body: builds the SmartArt box
     * from the anchor or inline at the current node, in a standalone
     * document, and returns it as a fragment; null when there is nothing
     * to show or it couldn't be built.
     */
    public static DocumentFragment diagramXslt(HTMLConversionContext context, NodeIterator anchorIt) {
        try {
            // Only the first node from the iterator is used; an empty iterator yields null.
            Node anchorNode = anchorIt == null ? null : anchorIt.nextNode();
            if (anchorNode == null) {
                return null;
            }
            // A fresh unmarshaller per call, with docx4j's validation handler, turns the DOM node
            // back into the Anchor or Inline that diagram expects.
            Unmarshaller u = Context.jc.createUnmarshaller();
            u.setEventHandler(new JaxbValidationEventHandler());
            Object anchorOrInline = XmlUtils.unwrap(u.unmarshal(anchorNode));

            // A standalone document: the box becomes its root and is then moved into a fragment,
            // since a fragment can only hold nodes of its own document.
            Document document = XmlUtils.getNewDocumentBuilder().newDocument();
            Element box = diagram(context, anchorOrInline, document);
            if (box == null) {
                return null;
            }
            document.appendChild(box);
            DocumentFragment f = document.createDocumentFragment();
            // appendChild moves the root out of the document into the fragment, leaving the
            // document empty.
            f.appendChild(document.getDocumentElement());
            return f;
        } catch (Exception e) {
            // Any failure, unmarshalling included, is logged and yields null, so one broken
            // diagram doesn't stop the transform.
            log.error(e.getMessage(), e);
            return null;
        }
    }

    // =====================================================================
    // WordArt
    // =====================================================================

    /**
     * A DrawingML WordArt shape drawn whole, its text included, as a
     * labelled image; null when it isn't WordArt or can't be drawn.
     */
    private static Box wordArt(
            AbstractWmlConversionContext context,
            CTWordprocessingShape wsp,
            long cx,
            long cy,
            Document document,
            Object anchorOrInline) {
        // WordArt needs a drawer and a package for WordArtText and the theme colors; without
        // either the shape isn't treated as WordArt and create draws it as a plain shape.
        ShapeDrawer drawer = ShapeDrawer.getDrawer();
        if (drawer == null || context == null || context.getWmlPackage() == null) {
            return null;
        }
        try {
            // WordArtText.of decides whether the shape is WordArt at all; null means it isn't, and
            // the plain path takes over.
            WordArtText art = WordArtText.of(wsp, context.getWmlPackage());
            if (art == null) {
                return null;
            }
            ThemeColors theme = ThemeColors.of(context.getWmlPackage());
            Part host = context.getCurrentPart();
            // The picture callback reads a picture fill from the host part's relationships when
            // the drawer asks; it gives null on any failure.
            ShapeDrawer.WordArtDrawing d = drawer.drawWordArt(art, host, theme, cx, cy,
                relId -> picture(host, relId));
            if (d == null) {
                return null;
            }
            // Each problem code the drawer reports becomes a report warning; the WordArt is still
            // shown.
            for (String code : d.getProblems()) {
                ConversionReport.warn(log, code, "WordArt in HTML (CR-083 D9)");
            }
            // Sized by the drawing's own width and height in points, not by the extent; the 0.01pt
            // floor keeps both sides nonzero.
            double w = Math.max(LEAST_EXTENT_PT, d.getWidth());
            double h = Math.max(LEAST_EXTENT_PT, d.getHeight());

            Element box = document.createElement("span");
            box.setAttribute("class", BOX_CLASS);
            box.setAttribute("style",
                "display:inline-block;position:relative;vertical-align:bottom;"
                    + "width:" + pt(w) + ";height:" + pt(h));
            // The WordArt is the content: a labelled image, named by its
            // text when it has any.
            box.setAttribute("role", "img");
            // The label is the WordArt's text when it is non-empty, else docPr descr or name, else
            // "Shape".
            box.setAttribute("aria-label", d.getText() != null && !d.getText().isEmpty()
                ? d.getText() : label(anchorOrInline));

            Element svg = (Element) document.importNode(d.toSvg().getDocumentElement(), true);
            svg.setAttribute("width", pt(w));
            svg.setAttribute("height", pt(h));
            svg.setAttribute("viewBox", "0 0 " + num(w) + " " + num(h));
            svg.setAttribute("preserveAspectRatio", "none");
            svg.setAttribute("overflow", "visible");
            svg.setAttribute("style", "position:absolute;left:0;top:0;overflow:visible");
            svg.setAttribute("aria-hidden", "true");
            SvgIds.prefix(svg, idPrefix(context, anchorOrInline));
            box.appendChild(svg);

            // The drawing carries the text, so no text container is laid.
            List<CTWordprocessingShape> shapes = new ArrayList<>();
            shapes.add(wsp);
            List<Element> texts = new ArrayList<>();
            texts.add(null);
            return new Box(box, shapes, texts);
        } catch (RuntimeException | OutOfMemoryError e) {
            // OutOfMemoryError is caught too, so an oversized drawing only drops the WordArt;
            // returning null lets create draw it as a plain shape with its text laid over it.
            ConversionReport.warnLeftOut(log, "render.wordart.content",
                "WordArt couldn't be drawn in HTML, left as text: " + e, e);
            return null;
        }
    }

    /**
     * VML WordArt (a v:shape on a text path) drawn as a labelled SVG box.
     * Null when the pict holds no WordArt; an empty fragment in a header or
     * footer, or when it can't be drawn.
     */
    public static DocumentFragment vmlWordArt(
            AbstractWmlConversionContext context,
            Object pictOrIterator) {
        // Accepts a bound picture or an XSLT node iterator over a w:pict or w:object; any other
        // argument leaves pict null, which yields null.
        CTPictureBase pict = null;
        if (pictOrIterator instanceof CTPictureBase) {
            pict = (CTPictureBase) pictOrIterator;
        } else if (pictOrIterator instanceof NodeIterator) {
            Node n = ((NodeIterator) pictOrIterator).nextNode();
            if (n == null) {
                return null;
            }
            try {
                // The node's local name picks the class: "object" unmarshals as CTObject, anything
                // else as Pict.
                Object jaxb = XmlUtils.unwrap(XmlUtils.unmarshal(n, Context.jc,
                    "object".equals(n.getLocalName()) ? CTObject.class : Pict.class));
                if (jaxb instanceof CTPictureBase) {
                    pict = (CTPictureBase) jaxb;
                }
            } catch (Exception e) {
                log.warn("VML WordArt couldn't be read: " + e.getMessage());
                return null;
            }
        }
        // Null, unlike the empty fragment returned further down, tells the caller there is no
        // WordArt here, so vmlXslt goes on to warn.
        if (pict == null || context == null || context.getWmlPackage() == null) {
            return null;
        }
        CTShape shape = null;
        // Only the first v:shape in the pict is considered; groups and other elements are passed
        // over.
        for (Object o : pict.getAnyAndAny()) {
            Object u = XmlUtils.unwrap(o);
            if (u instanceof CTShape) {
                shape = (CTShape) u;
                break;
            }
        }
        if (shape == null) {
            return null;
        }

        // The fragment is made up front so every exit after this point can return it empty:
        // content known to be WordArt yields non-null even when it isn't shown.
        Document document = XmlUtils.neww3cDomDocument();
        DocumentFragment frag = document.createDocumentFragment();
        try {
            Part part = context.getCurrentPart();
            Object root = part instanceof JaxbXmlPart ? ((JaxbXmlPart<?>) part).getJaxbElement() : null;
            // The shape is resolved against its shapetype, found through the current part's JAXB
            // root and the context's shapetype map; the result says whether it lies on a text
            // path.
            VmlShapes.Resolved r = VmlShapes.resolve(shape, root, vmlShapetypes(context));
            if (!r.isTextPath()) {
                return null;
            }
            // A header or footer lays no WordArt.
            if (part instanceof HeaderPart || part instanceof FooterPart) {
                // Empty rather than null: the element is known WordArt, so the caller shows
                // nothing instead of reporting unrendered content.
                return frag;
            }
            ShapeDrawer drawer = ShapeDrawer.getDrawer();
            WordArtText art = VmlWordArt.of(r, context.getWmlPackage());
            if (drawer == null || art == null) {
                return frag;
            }
            // Width and height come from the shape's CSS style, turned into points by
            // VmlShapes.length, with 0 when missing.
            Map<String, String> props = style(r.getStyle());
            double w = VmlShapes.length(props.get("width"), 0);
            double h = VmlShapes.length(props.get("height"), 0);
            // flip may hold "x", "y" or both; each is tested as a substring, so "xy" flips both
            // ways.
            String flip = props.getOrDefault("flip", "").toLowerCase(Locale.ROOT);
            double rotation = 0;
            try {
                String rot = props.getOrDefault("rotation", "0").trim().toLowerCase(Locale.ROOT);
                // An "fd" value is in 1/65536 of a degree.
                rotation = rot.endsWith("fd")
                    ? Double.parseDouble(rot.substring(0, rot.length() - 2)) / 65536.0
                    : Double.parseDouble(rot);
            } catch (NumberFormatException e) {
                rotation = 0;
            }
            // The shape's own geometry, built at width w and height h, goes to the drawer with the
            // text, its rotation and flips.
            ShapeOutlines geometry = VmlGeometry.outlines(r.definition(), w, h);
            ShapeDrawer.WordArtDrawing d = drawer.drawVmlWordArt(art, geometry, part,
                ThemeColors.of(context.getWmlPackage()), w, h, rotation,
                flip.contains("x"), flip.contains("y"), true);
            if (d == null) {
                return frag;
            }
            for (String code : d.getProblems()) {
                ConversionReport.warn(log, code, "VML WordArt in HTML (CR-083 D9)");
            }

            Element box = document.createElement("span");
            box.setAttribute("class", BOX_CLASS);
            box.setAttribute("style",
                "display:inline-block;position:relative;vertical-align:bottom;"
                    + "width:" + pt(w) + ";height:" + pt(h));
            box.setAttribute("role", "img");
            // An empty label when the drawing has no text, unlike the DrawingML path, which falls
            // back to docPr.
            box.setAttribute("aria-label", d.getText() == null ? "" : d.getText());

            Element svg = (Element) document.importNode(d.toSvg().getDocumentElement(), true);
            svg.setAttribute("width", pt(w));
            svg.setAttribute("height", pt(h));
            svg.setAttribute("viewBox", "0 0 " + num(w) + " " + num(h));
            svg.setAttribute("preserveAspectRatio", "none");
            svg.setAttribute("overflow", "visible");
            svg.setAttribute("style", "position:absolute;left:0;top:0;overflow:visible");
            svg.setAttribute("aria-hidden", "true");
            // The prefix here comes from the shape object's identity hash, not the part name: for
            // example "vml-1b6d3586-".
            SvgIds.prefix(svg, "vml-" + Integer.toHexString(System.identityHashCode(shape)) + "-");
            box.appendChild(svg);
            frag.appendChild(box);
            return frag;
        } catch (RuntimeException | OutOfMemoryError e) {
            // A failure still returns the fragment, empty, because the content is known WordArt.
            ConversionReport.warnLeftOut(log, "render.wordart.content",
                "VML WordArt couldn't be drawn in HTML: " + e, e);
            return frag;
        }
    }

    /** The XSLT entry for VML WordArt: never null, an empty fragment instead. */
    public static DocumentFragment vmlWordArtXslt(HTMLConversionContext context, NodeIterator pict) {
        // vmlWordArt returns null when there is no WordArt; the XSLT caller always gets a
        // fragment.
        DocumentFragment frag = vmlWordArt(context, pict);
        return frag != null ? frag : XmlUtils.neww3cDomDocument().createDocumentFragment();
    }

    // =====================================================================
    // VML: w:pict
    // =====================================================================

    /**
     * One painted VML <code>w:pict</code>: the fragment holding the SVG box,
     * and the text boxes whose text is laid over it with their containers.
     */
    public static final class VmlBox {
        /** The fragment holding the {@link #BOX_CLASS} span (or raw text). */
        public final DocumentFragment fragment;
        /** Parallel to {@link #texts}: the {@code v:textbox}es this painted. */
        public final List<CTTextbox> boxes;
        /** Parallel: the laid-over text container, or null if it had none. */
        public final List<Element> texts;

        /**
         * The lists are stored as given; boxes and texts have the same length.
         */
        VmlBox(DocumentFragment fragment, List<CTTextbox> boxes, List<Element> texts) {
            this.fragment = fragment;
            this.boxes = boxes;
            this.texts = texts;
        }
    }

    /**
     * The first VML element in the pict that isn't a shape type, or null.
     */
    public static VmlShapeElements vmlElement(CTPictureBase pict) {
        // Null-safe; v:shapetype elements are skipped because they define templates that other
        // shapes refer to rather than drawn content.
        if (pict == null) {
            return null;
        }
        // The first match in document order wins: a pict holding a shapetype and then a shape
        // yields the shape.
        for (Object o : pict.getAnyAndAny()) {
            Object u = XmlUtils.unwrap(o);
            if (u instanceof VmlShapeElements && !(u instanceof CTShapetype)) {
                return (VmlShapeElements) u;
            }
        }
        return null;
    }

    /**
     * Paint the VML shape, group, rule or text box the pict wraps, or null
     * when this case is left out: WordArt, pictures, images and other
     * widgets. Returns the painted box and the v:textboxes whose text
     * {@link #vmlXslt} then lays over it.
     */
    public static VmlBox vml(AbstractWmlConversionContext context, CTPictureBase pict, Document document) {
        // A null pict, context or package leaves nothing to draw.
        if (pict == null || context == null || context.getWmlPackage() == null) {
            return null;
        }
        VmlShapeElements e = vmlElement(pict);
        if (e == null) {
            return null;
        }
        try {
            // A group is handled whole, WordArt and picture members included, before resolution;
            // the checks below apply only to single elements.
            if (e instanceof CTGroup) {
                return vmlGroup(context, (CTGroup) e, document);
            }
            // Resolution merges the element with its shapetype; null means it couldn't be
            // resolved, and nothing is painted.
            VmlShapes.Resolved r = resolve(context, e);
            // Null here is what makes vmlXslt try vmlWordArt next.
            if (r == null || r.isTextPath() || r.hasPicture()) {
                return null; // WordArt and pictures are painted elsewhere
            }
            // Image and other kinds yield null; every other kind goes on to the checks below.
            switch (r.getKind()) {
                case IMAGE:
                case OTHER:
                    return null;
                default:
            }
            // The order matters: a rule is tested before the text box, and a text box before a
            // plain shape, so an o:hr element never gets a text container.
            if (isRule(e)) {
                return vmlRule(context, e, r, document);
            }
            CTTextbox t = VmlTextBoxes.textBox(e);
            if (t != null) {
                return vmlTextBox(context, e, t, r, document);
            }
            return vmlShape(context, r, document);
        } catch (RuntimeException | OutOfMemoryError x) {
            // A broken VML shape must not sink the document.
            ConversionReport.warnLeftOut(log, "render.shape.bad_geometry",
                "VML couldn't be drawn in HTML: " + x, x);
            // Null after a failure also lets vmlXslt try WordArt before giving up.
            return null;
        }
    }

    /**
     * The {@code <xsl:for-each>} body: builds the VML box from the pict,
     * lays the {@code <xsl:apply-templates/>} results into its text
     * containers, and returns the fragment to copy-of. When no box is
     * built, the pict's VML WordArt, else an empty fragment.
     */
    public static DocumentFragment vmlXslt(
            AbstractWmlConversionContext context,
            NodeIterator pictIt,
            NodeIterator childResultsIt) {
        // Every fragment returned here, the empty one included, belongs to this fresh document;
        // the XSLT caller copies it out.
        Document document = XmlUtils.neww3cDomDocument();
        DocumentFragment empty = document.createDocumentFragment();
        // unmarshal reads only the first node of the iterator; a read failure gives null and so
        // the empty fragment.
        CTPictureBase pict = unmarshal(pictIt);
        if (pict == null) {
            return empty;
        }

        // vml catches its own drawing failures, so null covers both content it doesn't paint and
        // content that failed.
        VmlBox box = vml(context, pict, document);
        if (box == null) {
            // Not a drawn shape: maybe VML WordArt.
            DocumentFragment art = vmlWordArt(context, pict);
            if (art != null) {
                return art;
            }
            log.warn("Couldn't render w:pict content (VML neither drawn nor a picture)");
            return empty;
        }

        // The walker's output for the shape's text, one "box" element per
        // text box, distributed in document order.
        Node results = childResultsIt == null ? null : childResultsIt.nextNode();
        List<Node> boxes = new ArrayList<Node>();
        if (results != null) {
            for (Node n = results.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE && "box".equals(n.getLocalName())) {
                    boxes.add(n);
                }
            }
        }
        // The i-th "box" goes into the i-th container. With texts [c0, null, c2] and three boxes,
        // c0 and c2 are filled and the second box is skipped; surplus boxes or containers are left
        // alone.
        for (int i = 0; i < box.texts.size() && i < boxes.size(); i++) {
            Element container = box.texts.get(i);
            if (container == null) {
                continue;
            }
            for (Node n = boxes.get(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                // Each child of the box is passed to XmlUtils.treeCopy with the container as the
                // target.
                XmlUtils.treeCopy(n, container);
            }
            // The flex container would blockify inline children.
            phrasing(container);
        }
        // The fragment holds the painted box, or for unsized text boxes and groups the plain text
        // spans, now holding the text.
        return box.fragment;
    }

    /**
     * Reads only the first node; "object" maps to CTObject, anything else to Pict. Failures are
     * logged as warnings and give null.
     */
    private static CTPictureBase unmarshal(NodeIterator it) {
        Node n = it == null ? null : it.nextNode();
        if (n == null) {
            return null;
        }
        try {
            Object jaxb = XmlUtils.unwrap(XmlUtils.unmarshal(n, Context.jc,
                "object".equals(n.getLocalName()) ? CTObject.class : Pict.class));
            return jaxb instanceof CTPictureBase ? (CTPictureBase) jaxb : null;
        } catch (Exception e) {
            log.warn("VML couldn't be read: " + e.getMessage());
            return null;
        }
    }

    /**
     * A w:pict's picture as an HTML image, with the v:shape's stroked frame
     * drawn over it when it has one. The image fragment is returned as it
     * is when there is no frame to paint.
     */
    public static DocumentFragment vmlPicture(
            AbstractWmlConversionContext context,
            Object pictOrIterator) {
        // An iterator is unmarshalled; anything else is cast to CTPictureBase, so a null argument
        // passes through as null.
        CTPictureBase pict = pictOrIterator instanceof NodeIterator
            ? unmarshal((NodeIterator) pictOrIterator) : (CTPictureBase) pictOrIterator;
        // The image comes first: without one there is nothing to frame, and that result, null or
        // empty, is returned unchanged.
        DocumentFragment picture = WordXmlPictureE10.createHtmlImgE10(context, pict);
        if (picture == null || !picture.hasChildNodes() || pict == null) {
            return picture;
        }
        ShapeDrawer drawer = ShapeDrawer.getDrawer();
        VmlShapeElements e = vmlElement(pict);
        // Only a v:shape can carry a frame here; groups and other elements keep the plain image.
        if (drawer == null || !(e instanceof CTShape)) {
            return picture;
        }
        try {
            VmlShapes.Resolved r = resolve(context, e);
            // A frame is drawn only for a resolved shape that both holds a picture and is stroked.
            if (r == null || !r.hasPicture() || !r.isStroked()) {
                return picture;
            }
            Map<String, String> props = style(r.getStyle());
            double w = VmlShapes.length(props.get("width"), 0);
            double h = VmlShapes.length(props.get("height"), 0);
            // Written as !(w > 0) so that NaN also counts as no size.
            if (!(w > 0) || !(h > 0)) {
                return picture;
            }
            ShapeDrawer.Drawing frame = drawer.drawVmlFrame(r, ThemeColors.of(context.getWmlPackage()), w, h);
            if (frame == null) {
                return picture;
            }
            for (String code : frame.getProblems()) {
                ConversionReport.warn(log, code, "a VML picture's frame in HTML (CR-086 D6)");
            }
            // A frame that draws nothing, or nothing with area, leaves the image unwrapped.
            if (paintsNothing(frame)) {
                return picture;
            }

            // The box is made in the image fragment's own document, so the image nodes can be
            // moved into it without importing.
            Document document = picture.getOwnerDocument();
            Element box = document.createElement("span");
            box.setAttribute("class", BOX_CLASS);
            box.setAttribute("style", "display:inline-block;position:relative;vertical-align:bottom;"
                + "width:" + pt(w) + ";height:" + pt(h));
            // The img takes the box's size; the outline rides above it.
            while (picture.getFirstChild() != null) {
                // appendChild below moves the node out of the fragment, so the loop ends once the
                // fragment is empty; each element gets absolute placement at the box's size
                // appended to its own style.
                Node n = picture.getFirstChild();
                if (n instanceof Element) {
                    Element img = (Element) n;
                    String s = img.getAttribute("style");
                    img.setAttribute("style", (s.isEmpty() ? "" : s + ";")
                        + "position:absolute;left:0;top:0;margin:0;width:" + pt(w) + ";height:" + pt(h));
                }
                box.appendChild(n);
            }
            // The frame's SVG is appended after the image, so it paints above it within the same
            // box.
            box.appendChild(svg(document, frame, 0, 0, w, h, vmlIdPrefix(context, e)));
            // The fragment, now emptied of the loose image, holds only the box with the image and
            // frame.
            picture.appendChild(box);
            return picture;
        } catch (RuntimeException | OutOfMemoryError x) {
            // Any failure falls back to the plain image, with a warning.
            ConversionReport.warn(log, "render.shape.bad_geometry",
                "a VML picture's frame couldn't be drawn in HTML: " + x, x);
            return picture;
        }
    }

    /** Paint one VML shape without text: its drawing over a sized box. */
    private static VmlBox vmlShape(
            AbstractWmlConversionContext context,
            VmlShapes.Resolved r,
            Document document) {
        // frag is shared with none, so the box appended later is returned through none; its lists
        // stay empty because this shape lays no text.
        DocumentFragment frag = document.createDocumentFragment();
        VmlBox none = new VmlBox(frag, new ArrayList<CTTextbox>(), new ArrayList<Element>());

        // An o:spt="201" host control with no picture isn't drawn.
        CTShapetype st = r.getShapetype();
        // The shapetype's o:spt is a float, rounded before the comparison, so 201.0 matches.
        if (st != null && st.getSpt() != null && Math.round(st.getSpt().floatValue()) == 201) {
            ConversionReport.warn(log, "render.shape.vml_not_drawn",
                "a VML host control (o:spt 201) with no picture (CR-086 D10)");
            return none;
        }

        ShapeDrawer drawer = ShapeDrawer.getDrawer();
        if (drawer == null) {
            return none;
        }
        Map<String, String> props = style(r.getStyle());
        // A missing size gives 0, which selects the drawing-bounds branch below.
        double w = VmlShapes.length(props.get("width"), 0);
        double h = VmlShapes.length(props.get("height"), 0);

        ShapeDrawer.Drawing drawn = drawVml(context, drawer, r, props, w, h, "a VML shape");
        // No box at all when the drawing has no area.
        if (paintsNothing(drawn)) {
            return none;
        }

        Element box;
        // With a declared size the SVG's viewBox starts at the origin and spans w by h points.
        if (w > 0 && h > 0) {
            box = vmlBoxElement(document, w, h);
            box.appendChild(svg(document, drawn, 0, 0, w, h, vmlIdPrefix(context, r.getElement())));
        } else {
            // No declared size: the box is what the drawing draws.
            Rectangle2D b = drawn.getBounds();
            // The viewBox starts at the bounds' corner, so a drawing at x 10, y 5, 40 by 20 shows
            // exactly that area in a 40pt by 20pt box.
            box = vmlBoxElement(document, b.getWidth(), b.getHeight());
            box.appendChild(svg(document, drawn, b.getX(), b.getY(),
                b.getWidth(), b.getHeight(), vmlIdPrefix(context, r.getElement())));
        }
        // A labelled image.
        box.setAttribute("role", "img");
        // Alt text, else title, else "Shape".
        box.setAttribute("aria-label", vmlLabel(r.getElement()));
        frag.appendChild(box);
        // Returns none, whose fragment now holds the box.
        return none;
    }

    /** A v:textbox: its shape, then its text laid over it. */
    private static VmlBox vmlTextBox(
            AbstractWmlConversionContext context,
            VmlShapeElements e,
            CTTextbox t,
            VmlShapes.Resolved r,
            Document document) {
        // The text box is listed even when unsized, so the XSLT caller always has a container for
        // its text.
        DocumentFragment frag = document.createDocumentFragment();
        List<CTTextbox> boxes = new ArrayList<CTTextbox>();
        List<Element> texts = new ArrayList<Element>();

        boxes.add(t);
        Map<String, String> props = style(r.getStyle());
        double w = VmlShapes.length(props.get("width"), 0);
        double h = VmlShapes.length(props.get("height"), 0);
        // A NaN or non-positive size draws no shape; the text goes in a plain inline-block span
        // that flows with the line.
        if (!(w > 0) || !(h > 0)) {
            // Unsized: the text flows in a plain container, no shape drawn.
            Element text = document.createElement("span");
            text.setAttribute("class", TEXT_CLASS);
            text.setAttribute("style", "display:inline-block");
            frag.appendChild(text);
            texts.add(text);
            return new VmlBox(frag, boxes, texts);
        }

        Element box = vmlBoxElement(document, w, h);
        ShapeDrawer drawer = ShapeDrawer.getDrawer();
        // Without a drawer drawn is null, which paintsNothing treats as empty, so only the text
        // container is laid.
        ShapeDrawer.Drawing drawn = drawer == null ? null
            : drawVml(context, drawer, r, props, w, h, "a VML text box's shape");
        if (!paintsNothing(drawn)) {
            box.appendChild(svg(document, drawn, 0, 0, w, h, vmlIdPrefix(context, e)));
        }
        // The container covers the whole box, inset by VmlTextBoxes.insets; null insets fall back
        // to the defaults inside vmlTextContainer.
        Element text = vmlTextContainer(document, new Rectangle2D.Double(0, 0, w, h),
            VmlTextBoxes.insets(e, t, r, w, h));
        box.appendChild(text);
        texts.add(text);
        frag.appendChild(box);
        return new VmlBox(frag, boxes, texts);
    }

    // =====================================================================
    // VML: <v:group>
    // =====================================================================

    /**
     * Paint a v:group: the whole group drawn into one SVG over the group's
     * box, its WordArt and picture members placed over it, and each
     * member's text laid into a container over the member's own box. An
     * unsized group lays its texts in plain containers.
     */
    private static VmlBox vmlGroup(
            AbstractWmlConversionContext context,
            CTGroup group,
            Document document) {
        // The current part's JAXB root is where shapetypes used by the members are looked up;
        // other parts give a null root.
        Part part = context.getCurrentPart();
        Object root = part instanceof JaxbXmlPart
            ? ((JaxbXmlPart<?>) part).getJaxbElement() : null;
        Map<String, String> gp = style(group.getStyle());
        // The group's size in points, from its style; both sides must be positive for the group to
        // count as sized.
        double gw = VmlShapes.length(gp.get("width"), 0);
        double gh = VmlShapes.length(gp.get("height"), 0);
        String flip = gp.getOrDefault("flip", "").toLowerCase(Locale.ROOT);
        // VmlGroup.members places each member's box in the group's point space, given its size,
        // rotation and flips.
        double rotation = VmlGroup.rotation(gp.get("rotation"));
        VmlGroup.Members members = VmlGroup.members(group, gw, gh, rotation,
            flip.contains("x"), flip.contains("y"), root, vmlShapetypes(context));

        DocumentFragment frag = document.createDocumentFragment();
        List<CTTextbox> boxes = new ArrayList<CTTextbox>();
        List<Element> texts = new ArrayList<Element>();
        boolean sized = gw > 0 && gh > 0;
        // An unsized group gets no outer box; its members' texts go in loose spans instead.
        Element box = sized ? vmlBoxElement(document, gw, gh) : null;
        ShapeDrawer drawer = ShapeDrawer.getDrawer();
        ThemeColors theme = ThemeColors.of(context.getWmlPackage());
        boolean paints = false;
        if (drawer != null && sized) {
            Part host = part;
            // The whole group, members included, is drawn into one SVG; picture fills go through
            // the same picture callback as single shapes.
            ShapeDrawer.Drawing drawn = drawer.drawVmlGroup(group, root, vmlShapetypes(context),
                theme, gw, gh, rotation, flip.contains("x"), flip.contains("y"),
                relId -> picture(host, relId));
            if (drawn != null) {
                for (String code : drawn.getProblems()) {
                    ConversionReport.warn(log, code, "a VML group in HTML (CR-086 D6)");
                }
                if (!paintsNothing(drawn)) {
                    box.appendChild(svg(document, drawn, 0, 0, gw, gh, vmlIdPrefix(context, group)));
                    paints = true;
                }
            }
        }

        // A header or footer lays no WordArt.
        boolean hf = part instanceof HeaderPart || part instanceof FooterPart;

        // Records whether any container was laid over the box; it decides the img role below.
        boolean text = false;
        for (VmlGroup.Member m : members.getMembers()) {
            VmlShapeElements e = m.getElement();
            Rectangle2D.Double b = m.getBox();
            VmlShapes.Resolved r = m.getResolved();
            CTTextbox t = VmlTextBoxes.textBox(e);

            // WordArt and picture members, each in its own box.
            if (sized && b.width > 0 && b.height > 0 && r != null && t == null) {
                if (r.isTextPath()) {
                    // WordArt members are skipped in headers and footers and when there is no
                    // drawer.
                    if (!hf && drawer != null) {
                        Element art = groupWordArt(context, drawer, theme, r, m, document);
                        if (art != null) {
                            box.appendChild(art);
                        }
                    }
                } else if (r.hasPicture() && e instanceof CTShape) {
                    Element pic = groupPicture(context, (CTShape) e, b, document);
                    if (pic != null) {
                        box.appendChild(pic);
                    }
                }
            }

            // Members without a v:textbox add nothing to the parallel lists.
            if (t == null) {
                continue;
            }
            boxes.add(t);
            Element container = null;
            // A sized group lays the container at the member's box; a member box without area in a
            // sized group adds a null container, keeping the lists parallel while laying nothing.
            if (sized && b.width > 0 && b.height > 0) {
                container = vmlTextContainer(document, b, VmlTextBoxes.insets(e, t, r, b.width, b.height));
                box.appendChild(container);
                text = true;
            } else if (!sized) {
                // The group has no size: its texts flow in their own boxes.
                container = document.createElement("span");
                container.setAttribute("class", TEXT_CLASS);
                container.setAttribute("style", "display:inline-block");
                frag.appendChild(container);
            }
            texts.add(container);
        }

        // The box is kept only if the SVG painted or a member placed something in it; insertBefore
        // with a null reference appends, so an empty fragment takes the box as its only child.
        if (box != null && (paints || box.hasChildNodes())) {
            if (!text) {
                // Art or geometry, nothing laid over it: a labelled image.
                box.setAttribute("role", "img");
                box.setAttribute("aria-label", vmlLabel(group));
            }
            // The box goes first; an empty box is kept out.
            frag.insertBefore(box, frag.getFirstChild());
        }
        // In an unsized group frag holds only the loose text spans.
        return new VmlBox(frag, boxes, texts);
    }

    /**
     * Draws one WordArt member of a group in its own absolutely placed span; null when the member
     * isn't WordArt or the drawer returns nothing.
     */
    private static Element groupWordArt(
            AbstractWmlConversionContext context,
            ShapeDrawer drawer,
            ThemeColors theme,
            VmlShapes.Resolved r,
            VmlGroup.Member m,
            Document document) {
        WordArtText art = VmlWordArt.of(r, context.getWmlPackage());
        if (art == null) {
            return null;
        }
        Rectangle2D.Double b = m.getBox();
        // The member's own geometry at its box size, drawn with the member's rotation and flips as
        // worked out by VmlGroup.
        ShapeOutlines geometry = VmlGeometry.outlines(r.definition(), b.width, b.height);
        ShapeDrawer.WordArtDrawing d = drawer.drawVmlWordArt(art, geometry,
            context.getCurrentPart(), theme, b.width, b.height,
            m.getRotation(), m.isFlipH(), m.isFlipV(), true);
        if (d == null) {
            return null;
        }
        for (String code : d.getProblems()) {
            ConversionReport.warn(log, code, "VML WordArt in a group in HTML (CR-083 D9)");
        }
        // Its own position inside the group's box.
        Element at = document.createElement("span");
        // Placed in the group box's point space: a member at 10, 20 sized 50 by 30 sits 10pt in
        // and 20pt down, 50pt by 30pt.
        at.setAttribute("style", "position:absolute;left:" + pt(b.x) + ";top:" + pt(b.y)
            + ";width:" + pt(b.width) + ";height:" + pt(b.height));
        at.setAttribute("role", "img");
        at.setAttribute("aria-label", d.getText() == null ? "" : d.getText());
        Element svg = (Element) document.importNode(d.toSvg().getDocumentElement(), true);
        // place gives the SVG a viewBox of 0 0 width height, one user unit per point.
        place(svg, 0, 0, b.width, b.height);
        SvgIds.prefix(svg, vmlIdPrefix(context, m.getElement()));
        at.appendChild(svg);
        return at;
    }

    /**
     * A picture member of a group, in its own box: a copy of the shape,
     * sized to the member's box, goes through the HTML image path. Null
     * when that yields no image.
     */
    private static Element groupPicture(
            AbstractWmlConversionContext context,
            CTShape e,
            Rectangle2D.Double b,
            Document document) {
        // The copy is what gets changed, so the document's own shape keeps its style.
        CTShape pic = XmlUtils.deepCopy(e);
        // The whole style is replaced by the member's size, such as "width:50pt;height:30pt"; the
        // copy keeps no other style properties.
        pic.setStyle("width:" + num(b.width) + "pt;height:" + num(b.height) + "pt");
        // A throwaway Pict carries the copy, so createHtmlImgE10 handles it as it would a real
        // picture.
        Pict tmp = new Pict();
        tmp.getAnyAndAny().add(new ObjectFactory().createShape(pic));
        DocumentFragment f = WordXmlPictureE10.createHtmlImgE10(context, tmp);
        if (f == null || !f.hasChildNodes()) {
            return null;
        }
        Element at = document.createElement("span");
        // line-height zero: the inline img would otherwise strut the box.
        at.setAttribute("style", "position:absolute;line-height:0;"
            + "left:" + pt(b.x) + ";top:" + pt(b.y)
            + ";width:" + pt(b.width) + ";height:" + pt(b.height));
        // Nodes are imported into the target document, since the image fragment may belong to
        // another one.
        for (Node n = f.getFirstChild(); n != null; n = n.getNextSibling()) {
            Node copy = document.importNode(n, true);
            if (copy instanceof Element) {
                Element c = (Element) copy;
                // The width and height attributes are dropped so the appended CSS size alone sets
                // the image's size.
                c.removeAttribute("width");
                c.removeAttribute("height");
                String s = c.getAttribute("style");
                c.setAttribute("style", (s.isEmpty() ? "" : s + ";")
                    + "width:" + pt(b.width) + ";height:" + pt(b.height));
            }
            at.appendChild(copy);
        }
        return at;
    }

    // =====================================================================
    // A VML horizontal rule (o:hr)
    // =====================================================================

    /** Whether the element is a horizontal rule (o:hr set). */
    private static boolean isRule(VmlShapeElements e) {
        // Only elements with core attributes can carry o:hr; "t" and "true" both count as set.
        return e instanceof VmlAllCoreAttributes
            && isTrue(((VmlAllCoreAttributes) e).getHr());
    }

    /**
     * Paints an o:hr rule at a width taken from the current section, inside a block that aligns
     * it; its text lists stay empty.
     */
    private static VmlBox vmlRule(
            AbstractWmlConversionContext context,
            VmlShapeElements e,
            VmlShapes.Resolved r,
            Document document) {
        DocumentFragment frag = document.createDocumentFragment();
        VmlBox none = new VmlBox(frag, new ArrayList<CTTextbox>(), new ArrayList<Element>());
        ShapeDrawer drawer = ShapeDrawer.getDrawer();
        if (drawer == null) {
            return none;
        }
        VmlAllCoreAttributes a = (VmlAllCoreAttributes) e;
        Map<String, String> props = style(a.getStyle());
        // A rule needs a positive height from its style; its width comes from the section instead.
        double h = VmlShapes.length(props.get("height"), 0);
        if (!(h > 0)) {
            return none; // no height, no rule
        }
        // The rule's length: the section's writable width, scaled by
        // o:hrpct (in tenths of a percent).
        double col = 451.3; // fallback column width, in points
        // Any failure to reach the current section's page dimensions keeps the fallback width,
        // logged only at debug level.
        try {
            // Twips to points, 20 per point: a writable width of 9360 twips gives 468pt.
            col = context.getSections().getCurrentSection().getPageDimensions().getWritableWidthTwips() / 20.0;
        } catch (RuntimeException x) {
            log.debug("No section for a VML rule's column: " + x);
        }
        // o:hrpct is clamped to 0..1000 and read in tenths of a percent: 500 gives 0.5, turning
        // 468pt into a 234pt rule; a missing value means the full width.
        double pct = a.getHrpct() == null ? 1.0
            : Math.max(0f, Math.min(1000f, a.getHrpct().floatValue())) / 1000.0;
        // A bevelled rule needs o:hrstd set and o:hrnoshade not set.
        boolean bevel = isTrue(a.getHrstd()) && !isTrue(a.getHrnoshade());

        ShapeDrawer.Drawing drawn = drawer.drawVmlRule(r, ThemeColors.of(context.getWmlPackage()),
            col * pct, h, bevel);
        if (drawn == null) {
            return none;
        }
        for (String code : drawn.getProblems()) {
            ConversionReport.warn(log, code, "a VML horizontal rule in HTML (CR-086 D6)");
        }
        if (paintsNothing(drawn)) {
            return none;
        }
        Rectangle2D b = drawn.getBounds();
        // o:hralign aligns the rule within a block.
        String align = a.getHralign() == null ? "left" : a.getHralign().value();
        Element block = document.createElement("span");
        block.setAttribute("class", "docx4j-shape-rule");
        block.setAttribute("style", "display:block;line-height:0;text-indent:0;text-align:"
            + ("center".equals(align) ? "center" : "right".equals(align) ? "right" : "left"));
        Element box = vmlBoxElement(document, b.getWidth(), b.getHeight());
        // The ARIA separator role, in place of the img role used by other shapes.
        box.setAttribute("role", "separator");
        box.appendChild(svg(document, drawn, b.getX(), b.getY(), b.getWidth(), b.getHeight(),
            vmlIdPrefix(context, e)));
        block.appendChild(box);
        frag.appendChild(block);
        return none;
    }

    /** Draw one VML shape, warning about its problems; null when nothing drawable. */
    private static ShapeDrawer.Drawing drawVml(
            AbstractWmlConversionContext context,
            ShapeDrawer drawer,
            VmlShapes.Resolved r,
            Map<String, String> props,
            double w,
            double h,
            String what) {
        // Flips are read from the style as substrings of flip, as elsewhere.
        String flip = props.getOrDefault("flip", "").toLowerCase(Locale.ROOT);
        Part host = context.getCurrentPart();
        ShapeDrawer.Drawing drawn = drawer.drawVml(r, ThemeColors.of(context.getWmlPackage()), w, h,
            VmlGroup.rotation(props.get("rotation")), flip.contains("x"), flip.contains("y"),
            relId -> picture(host, relId));
        if (drawn != null) {
            for (String code : drawn.getProblems()) {
                // The outline problem's own detail, when it is this one.
                ShapeOutlines o = drawn.getOutlines();
                // A detail is added only when the code equals the outlines' own problem; other
                // codes are reported without one, naming the element's class.
                String detail = o != null && code.equals(o.getProblem()) ? o.getDetail() : null;
                ConversionReport.warn(log, code, what
                    + " (" + r.getElement().getClass().getSimpleName() + ")"
                    + (detail == null ? "" : ", " + detail) + " in HTML (CR-086 D6)");
            }
        }
        return drawn;
    }

    /**
     * Shapetypes are found through the current part's JAXB root and the context's shapetype map; a
     * part that isn't a JaxbXmlPart gives a null root.
     */
    private static final Map<AbstractWmlConversionContext, Map<Object, VmlShapes.Index>> SHAPETYPES =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** The conversion's shapetype map, kept here per context (docx4j's context keeps none). */
    private static Map<Object, VmlShapes.Index> vmlShapetypes(AbstractWmlConversionContext context) {
        return SHAPETYPES.computeIfAbsent(context, c -> java.util.Collections.synchronizedMap(new IdentityHashMap<>()));
    }

    private static VmlShapes.Resolved resolve(AbstractWmlConversionContext context, VmlShapeElements e) {
        Part part = context.getCurrentPart();
        Object root = part instanceof JaxbXmlPart ? ((JaxbXmlPart<?>) part).getJaxbElement() : null;
        return VmlShapes.resolve(e, root, vmlShapetypes(context));
    }

    /**
     * The label for a painted VML shape: its alt text, else its title,
     * else "Shape".
     */
    private static String vmlLabel(VmlShapeElements e) {
        // Blank alt text or titles are skipped; the chosen value is trimmed.
        if (e instanceof VmlAllCoreAttributes) {
            VmlAllCoreAttributes a = (VmlAllCoreAttributes) e;
            if (a.getAlt() != null && !a.getAlt().trim().isEmpty()) {
                return a.getAlt().trim();
            }
            if (a.getTitle() != null && !a.getTitle().trim().isEmpty()) {
                return a.getTitle().trim();
            }
        }
        return "Shape";
    }

    /**
     * True for null, for an empty drawing, and for bounds without positive width and height; NaN
     * sizes count as nothing too.
     */
    private static boolean paintsNothing(ShapeDrawer.Drawing d) {
        if (d == null || d.isEmpty()) {
            return true;
        }
        Rectangle2D b = d.getBounds();
        return !(b.getWidth() > 0) || !(b.getHeight() > 0);
    }

    /**
     * Sizes are floored at 0.01pt, so a zero-size shape still gets a box.
     */
    private static Element vmlBoxElement(Document document, double w, double h) {
        Element box = document.createElement("span");
        box.setAttribute("class", BOX_CLASS);
        box.setAttribute("style", "display:inline-block;position:relative;vertical-align:bottom;"
            + "width:" + pt(Math.max(LEAST_EXTENT_PT, w)) + ";height:" + pt(Math.max(LEAST_EXTENT_PT, h)));
        return box;
    }

    /** The drawing's SVG, placed over the box in point units, ids prefixed. */
    private static Element svg(Document document, ShapeDrawer.Drawing drawn,
        double x, double y, double w, double h, String ids) {
        // The viewBox origin is x, y so a drawing whose bounds don't start at zero shows in place;
        // sizes are floored at 0.01pt.
        Element svg = (Element) document.importNode(drawn.toSvg().getDocumentElement(), true);
        place(svg, x, y, Math.max(LEAST_EXTENT_PT, w), Math.max(LEAST_EXTENT_PT, h));
        SvgIds.prefix(svg, ids);
        return svg;
    }

    /**
     * One user unit per point, stretched without keeping the aspect ratio; overflow visible so
     * strokes past the edge still show; hidden from assistive tools because the box carries the
     * label.
     */
    private static void place(Element svg, double x, double y, double w, double h) {
        svg.setAttribute("width", pt(w));
        svg.setAttribute("height", pt(h));
        svg.setAttribute("viewBox", num(x) + " " + num(y) + " " + num(w) + " " + num(h));
        svg.setAttribute("preserveAspectRatio", "none");
        svg.setAttribute("overflow", "visible");
        svg.setAttribute("style", "position:absolute;left:0;top:0;overflow:visible");
        svg.setAttribute("aria-hidden", "true");
    }

    /** A VML text container over the shape's box, inset by its own insets. */
    private static Element vmlTextContainer(Document document, Rectangle2D b, double[] in) {
        // in is read as left, top, right, bottom; CSS padding takes top, right, bottom, left,
        // hence the order 1, 2, 3, 0 below.
        if (in == null) {
            in = VmlTextBoxes.defaultInset();
        }
        Element t = document.createElement("span");
        t.setAttribute("class", TEXT_CLASS);
        t.setAttribute("style", "position:absolute;box-sizing:border-box;display:flex;flex-direction:column;"
            + "overflow:visible;left:" + pt(b.getX()) + ";top:" + pt(b.getY())
            + ";width:" + pt(b.getWidth()) + ";height:" + pt(b.getHeight())
            + ";padding:" + pt(in[1]) + " " + pt(in[2]) + " " + pt(in[3]) + " " + pt(in[0])
            + ";justify-content:flex-start");
        return t;
    }

    /** A per-part id namespace for VML, so header and body ids don't collide. */
    private static String vmlIdPrefix(AbstractWmlConversionContext context, Object e) {
        // Part "/word/header1.xml" gives "header1"; with an identity hash of 1b6d3586 the prefix
        // is "docx4j-vml-header1-1b6d3586-". Characters other than letters, digits, underscore and
        // hyphen become underscores.
        String part = "";
        if (context != null && context.getCurrentPart() != null) {
            String n = context.getCurrentPart().getPartName().getName();
            part = n.substring(n.lastIndexOf('/') + 1).replace(".xml", "");
        }
        return ("docx4j-vml-" + part + "-" + Integer.toHexString(System.identityHashCode(e)) + "-")
            .replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** CSS declarations into a name → value map, names lowercased, values as-is. */
    private static Map<String, String> style(String css) {
        // Insertion order is kept; a repeated name keeps its first position but takes its last
        // value.
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (css == null) {
            return out;
        }
        // "width:100pt; height:50pt" gives width to "100pt" and height to "50pt"; a declaration
        // with no colon, or starting with one, is skipped.
        for (String decl : css.split(";")) {
            int colon = decl.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            out.put(decl.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                decl.substring(colon + 1).trim());
        }
        return out;
    }

    /** Whether a VML true/false attribute is set, in either spelling. */
    private static boolean isTrue(STTrueFalse v) {
        // STTrueFalse spells true two ways; every other value, and null, is false.
        return v == STTrueFalse.T
            || v == STTrueFalse.TRUE;
    }

    /**
     * A CSS-positioned, flex-column text container over the shape's box,
     * inset by the shape's insets and placed per its vertical anchor.
     */
    private static Element textContainer(
            Document document,
            CTWordprocessingShape wsp,
            Rectangle2D b,
            ShapeOutlines o) {
        // Insets start from the body properties, widened by the shape's line width, then fitted to
        // the outlines at the box size; null means none could be worked out.
        double[] in = ShapeText.textInsets(
            ShapeText.withLine(ShapeText.bodyInsets(wsp), ShapeText.linePt(wsp)),
            o, wsp, b.getWidth(), b.getHeight());
        if (in == null) {
            in = ShapeText.DEFAULT_INSETS; // no insets: the defaults
        }
        // The vertical anchor maps to flex alignment: "ctr" centers, "b" pushes to the bottom,
        // anything else, missing included, stays at the top.
        String anchor = ShapeText.anchor(wsp);
        Element t = document.createElement("span");
        t.setAttribute("class", TEXT_CLASS);
        // Same padding order as vmlTextContainer: in holds left, top, right, bottom.
        t.setAttribute("style",
            "position:absolute;box-sizing:border-box;display:flex;flex-direction:column;"
                + "overflow:visible;"
                + "left:" + pt(b.getX()) + ";top:" + pt(b.getY())
                + ";width:" + pt(b.getWidth()) + ";height:" + pt(b.getHeight())
                + ";padding:" + pt(in[1]) + " " + pt(in[2]) + " " + pt(in[3]) + " " + pt(in[0])
                + ";justify-content:"
                + ("ctr".equals(anchor) ? "center" : "b".equals(anchor) ? "flex-end" : "flex-start"));
        return t;
    }

    /**
     * Convert the block-level <code>p</code> and <code>div</code> nodes in a
     * text container to flex-safe
     * <code>&lt;span style="display:block"&gt;</code>. Tables and their
     * contents are left as they are.
     */
    public static void phrasing(Element container) {
        // All blocks are collected first and replaced afterwards; replacing during the walk would
        // change the sibling links the walk follows.
        List<Element> blocks = new ArrayList<>();
        collectBlocks(container, blocks);
        for (Element e : blocks) {
            // The span keeps the element's namespace and prefix, so an XHTML p becomes an XHTML
            // span.
            Element span = e.getOwnerDocument().createElementNS(e.getNamespaceURI(),
                (e.getPrefix() == null ? "span" : e.getPrefix() + ":span"));
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                Attr a = (Attr) e.getAttributes().item(i);
                // Attributes are copied with their namespaces, class and style included.
                span.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
            }
            String style = span.getAttribute("style");
            // display:block goes first so a display in the element's own style, coming later,
            // still wins; an element without a style gets "display:block;".
            span.setAttribute("style", "display:block;" + style);
            // Children move over in order, leaving the old element empty.
            while (e.getFirstChild() != null) {
                span.appendChild(e.getFirstChild());
            }
            // A p nested in a div is replaced as well: it was collected after the div and by now
            // sits inside the div's span.
            e.getParentNode().replaceChild(span, e);
        }
    }

    /**
     * Depth-first, in document order; a table and everything under it is skipped, and an element
     * without a local name is matched by its node name.
     */
    private static void collectBlocks(Node n, List<Element> out) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c instanceof Element)) {
                continue;
            }
            String name = c.getLocalName() == null ? c.getNodeName() : c.getLocalName();
            if ("table".equals(name)) {
                continue; // tables are left as they are
            }
            if ("p".equals(name) || "div".equals(name)) {
                out.add((Element) c);
            }
            collectBlocks(c, out);
        }
    }

    /**
     * Draws a DrawingML graphic at its EMU extent; null without a drawer or after a failure, which
     * is reported rather than thrown.
     */
    private static ShapeDrawer.Drawing draw(
            AbstractWmlConversionContext context,
            Object graphic,
            long cx,
            long cy) {
        ShapeDrawer drawer = ShapeDrawer.getDrawer();
        if (drawer == null) {
            return null;
        }
        try {
            ThemeColors theme = ThemeColors.of(context.getWmlPackage());
            Part host = context.getCurrentPart();
            // The picture callback resolves picture-fill relationship ids against the current
            // part.
            ShapeDrawer.Drawing d = drawer.draw(graphic, host, theme, cx, cy,
                relId -> picture(host, relId));
            if (d != null) {
                for (String code : d.getProblems()) {
                    ConversionReport.warn(log, code, "a DrawingML shape in HTML (CR-080 D9)");
                }
            }
            return d;
        } catch (RuntimeException e) {
            ConversionReport.warnLeftOut(log, "render.shape.bad_geometry",
                "a DrawingML shape couldn't be drawn in HTML: " + e, e);
            return null;
        }
    }

    /**
     * The shape's outlines from its spPr, or null if it has no spPr or its
     * geometry can't be read.
     */
    private static ShapeOutlines outlines(CTWordprocessingShape wsp, long cx, long cy) {
        try {
            // A runtime failure while reading the geometry gives null, so text layout goes on
            // without outlines.
            return wsp.getSpPr() == null ? null : ShapeGeometry.outlines(wsp.getSpPr(), cx, cy);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A picture fill's image, read from the part the relationship points to; null on any failure. */
    private static BufferedImage picture(Part host, String relId) {
        try {
            if (host == null || host.getRelationshipsPart() == null) {
                return null;
            }
            // Only binary parts are read as images; a relationship to any other part gives null.
            Part p = host.getRelationshipsPart().getPart(relId);
            if (!(p instanceof BinaryPart)) {
                return null;
            }
            ByteBuffer b = ((BinaryPart) p).getBuffer();
            byte[] bytes = new byte[b.remaining()];
            // Read through a duplicate, from the buffer's position to its limit, so the part's own
            // buffer position is left unchanged.
            b.duplicate().get(bytes);
            // ImageIO.read gives null when no installed reader knows the format.
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            log.debug("A picture fill's picture couldn't be read: " + e);
            return null;
        }
    }

    /**
     * Whether the anchored drawing takes no space in the text flow: it has
     * no square, tight, through or top-and-bottom wrap.
     */
    private static boolean takesNoSpace(Anchor a) {
        // An anchor with none of these four wrap elements, such as one with wrapNone, counts as
        // taking no space.
        return a.getWrapSquare() == null
            && a.getWrapTight() == null
            && a.getWrapThrough() == null
            && a.getWrapTopAndBottom() == null;
    }

    private static String label(Object anchorOrInline) {
        return label(anchorOrInline, "Shape");
    }

    /** docPr's descr or name, else the fallback. */
    private static String label(Object anchorOrInline, String fallback) {
        // descr is preferred over name; both are trimmed and blank ones skipped.
        CTNonVisualDrawingProps pr = anchorOrInline instanceof Anchor ? ((Anchor) anchorOrInline).getDocPr()
            : anchorOrInline instanceof Inline ? ((Inline) anchorOrInline).getDocPr() : null;
        if (pr != null && pr.getDescr() != null && !pr.getDescr().trim().isEmpty()) {
            return pr.getDescr().trim();
        }
        if (pr != null && pr.getName() != null && !pr.getName().trim().isEmpty()) {
            return pr.getName().trim();
        }
        return fallback;
    }

    /**
     * A per-shape, per-part id namespace: the header and the body draw
     * independently, so their SVG ids must not collide.
     */
    private static String idPrefix(AbstractWmlConversionContext context, Object anchorOrInline) {
        // The docPr id tells shapes within one part apart; without a docPr "0" is used.
        CTNonVisualDrawingProps pr = anchorOrInline instanceof Anchor ? ((Anchor) anchorOrInline).getDocPr()
            : anchorOrInline instanceof Inline ? ((Inline) anchorOrInline).getDocPr() : null;
        String part = "";
        if (context != null && context.getCurrentPart() != null) {
            String n = context.getCurrentPart().getPartName().getName();
            part = n.substring(n.lastIndexOf('/') + 1).replace(".xml", "");
        }
        // "/word/document.xml" with docPr id 5 gives "docx4j-shape-document-5-"; odd characters
        // become underscores.
        return ("docx4j-shape-" + part + "-" + (pr == null ? "0" : Long.toString(pr.getId()))
            + "-").replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static String pt(double v) {
        return num(v) + "pt";
    }

    /**
     * Two decimals in the root locale, so the separator is always a dot; trailing zeros and a bare
     * dot are stripped: 72.0 gives "72", 0.5 gives "0.5", and -0.001 formats as "-0.00", strips to
     * "-0" and is returned as "0".
     */
    private static String num(double v) {
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
            s = s.substring(0, s.length() - 1);
        }
        return "-0".equals(s) ? "0" : s;
    }
}
