/*
 * Decides whether a picture needs more than its plain image, and if so builds one SVG element that
 * stacks the drawer's effect rasters, shadow, fill and outline around the picture. The predicates
 * effects, is3d, framed and fillBehind gate the work before any bytes are read, so an ordinary
 * picture costs nothing. svg then reads the part's bytes and, for effects or 3-D, decodes a
 * subsampled raster, recolours it and passes it to ShapeDrawer. It turns the returned layers into
 * nested svg and image elements in z-order. The static helpers encode rasters and files as data
 * URIs and format numbers for SVG. Each deviation is recorded through report, which is the only
 * state shared across calls.
 */
package org.docx4j.model.images;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

import org.docx4j.Docx4jProperties;
import org.docx4j.convert.out.ConversionReport;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTCamera;
import org.docx4j.dml.CTEffectList;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTScene3D;
import org.docx4j.dml.CTShape3D;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.STPresetCameraType;
import org.docx4j.dml.STShapeType;
import org.docx4j.dml.picture.Pic;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.model.shapes.ShapeDrawer;
import org.docx4j.model.shapes.SvgIds;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Draws a picture's effects -- shadows, glow, soft edges, reflection, a frame
 * outline, 3-D and a fill behind it -- as a single SVG element, built from the
 * picture and the layers {@link org.docx4j.model.shapes.ShapeDrawer} computes.
 *
 * <p>When there is nothing to draw or the picture can't be read, {@code null}
 * is returned so the caller draws the plain {@code <image>}; such fallbacks are
 * reported.
 */
final class PictureEffects {

    private static final Logger log = LoggerFactory.getLogger(PictureEffects.class);
    /**
     * Property giving how many image pixels span one point in the effects
     * raster, passed on to the drawer; unset or unparsable leaves it at 0.
     */
    static final String PIXELS_PER_POINT_PROPERTY = "docx4j.convert.out.effects.pixelsPerPoint";
    /**
     * A picture's pixel budget when it is read for its effects: the read is
     * subsampled further until it fits.
     */
    static final long MAX_READ_PIXELS = 64_000_000L;
    /**
     * Namespace used for every element created here; XLINK_NS is bound on the root svg and used
     * for each image's xlink:href.
     */
    static final String SVG_NS = "http://www.w3.org/2000/svg";
    static final String XLINK_NS = "http://www.w3.org/1999/xlink";

    /**
     * Effect codes already logged: each code is logged at most once per JVM,
     * while the conversion report gets every occurrence.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /** Report code for a picture carrying a blip adjustment -- see {@link #reportRecolour}. */
    static final String BLIP_RECOLOUR = "render.effect.blip_recolour";
    /** Report code used by {@link #reportMetafile}. */
    static final String METAFILE = "render.effect.metafile";

    private PictureEffects() {
        // utility
    }

    /**
     * The element name of the picture's first blip adjustment (such as
     * {@code duotone}), or {@code null} when the blip has none.
     */
    static String recoloured(Pic pic) {
        // Any missing link in the pic, blipFill, blip chain means no adjustment, rather than a
        // NullPointerException.
        if (pic == null || pic.getBlipFill() == null || pic.getBlipFill().getBlip() == null) {
            return null;
        }
        List<Object> adjustments = pic.getBlipFill().getBlip().getAlphaBiLevelOrAlphaCeilingOrAlphaFloor();
        // An empty list is the usual case for an unadjusted picture; only the first adjustment is
        // ever named.
        if (adjustments.isEmpty()) {
            return null;
        }
        // Read the adjustment's element name off CTBlip's own @XmlElements rather than
        // hard-coding a list; the class's simple name is the fallback.
        Class<?> first = adjustments.get(0).getClass();
        // Scans each annotated field's @XmlElements and returns the name paired with the first
        // object's class. An unannotated field is skipped, and the first matching field wins.
        for (Field fd : CTBlip.class.getDeclaredFields()) {
            XmlElements els = fd.getAnnotation(XmlElements.class);
            if (els == null) {
                continue;
            }
            for (XmlElement el : els.value()) {
                if (el.type() == first) {
                    return el.name();
                }
            }
        }
        // Reached when no mapping names the class; the simple Java name then stands in for the
        // element name.
        return first.getSimpleName();
    }

    /**
     * Report the picture's blip adjustment, named after its element. A no-op
     * when the picture isn't adjusted.
     */
    static void reportRecolour(Pic pic) {
        String first = recoloured(pic);
        if (first == null) {
            return;
        }
        // The detail carries an "a:" prefix, so a duotone adjustment is reported as "a:duotone".
        report(BLIP_RECOLOUR, "a:" + first);
    }

    /**
     * Report {@link #METAFILE} for a framed picture. A no-op unless the picture
     * is framed.
     */
    static void reportMetafile(Pic pic) {
        if (framed(pic)) {
            // The empty detail keeps the once-per-JVM log line free of a trailing ": ".
            report(METAFILE, "");
        }
    }

    /**
     * The picture's effect list when it holds an outer, inner or preset shadow,
     * a glow or soft edge with a radius, or a reflection -- otherwise
     * {@code null}.
     */
    static CTEffectList effects(Pic pic) {
        if (pic == null || pic.getSpPr() == null) {
            return null;
        }
        CTEffectList fx = pic.getSpPr().getEffectLst();
        if (fx == null) {
            return null;
        }
        // Shadows and a reflection count merely by being present, but a glow or soft edge with
        // radius 0 is treated as absent, because it draws nothing.
        boolean any = fx.getOuterShdw() != null
            || fx.getInnerShdw() != null
            || (fx.getGlow() != null && fx.getGlow().getRad() > 0)
            || (fx.getSoftEdge() != null && fx.getSoftEdge().getRad() > 0)
            || fx.getReflection() != null
            || fx.getPrstShdw() != null;
        // Returning the list itself rather than a boolean lets svg test and use the list in one
        // call.
        return any ? fx : null;
    }

    /**
     * Whether the picture carries 3-D: a bevel, extrusion or contour
     * ({@code sp3d}), or a camera that isn't the plain orthographic front view
     * or is rotated.
     */
    static boolean is3d(Pic pic) {
        if (pic == null || pic.getSpPr() == null) {
            return false;
        }
        CTShape3D shape = pic.getSpPr().getSp3D();
        // A bevel on either face counts just by being present; extrusion and contour count only
        // when their width or height is positive.
        if (shape != null && (shape.getBevelT() != null || shape.getBevelB() != null
                || shape.getExtrusionH() > 0 || shape.getContourW() > 0)) {
            return true;
        }
        CTScene3D scene = pic.getSpPr().getScene3D();
        if (scene != null && scene.getCamera() != null) {
            CTCamera c = scene.getCamera();
            // A camera with no preset does not count on its own; only a preset other than
            // orthographic front marks the picture as 3-D.
            if (c.getPrst() != null && c.getPrst() != STPresetCameraType.ORTHOGRAPHIC_FRONT) {
                return true;
            }
            // Any nonzero latitude, longitude or revolution counts, even with the orthographic
            // front preset.
            if (c.getRot() != null && (c.getRot().getLat() != 0 || c.getRot().getLon() != 0 || c.getRot().getRev() != 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the picture draws a <em>frame</em>: any effect, 3-D, a
     * {@code custGeom}, a {@code prstGeom} other than a rectangle, or a filled
     * {@code ln} outline.
     */
    static boolean framed(Pic pic) {
        if (pic == null || pic.getSpPr() == null) {
            return false;
        }
        CTShapeProperties sp = pic.getSpPr();
        // The checks run from the widest to the narrowest, and the first true one decides.
        if (effects(pic) != null) {
            return true;                    // an effect
        }
        if (is3d(pic)) {
            return true;                    // 3-D
        }
        if (sp.getCustGeom() != null) {
            return true;                    // a custom geometry is a real outline
        }
        // A prstGeom with no preset value, or with a rectangle, is not treated as an outline,
        // since it matches the picture's own bounds.
        if (sp.getPrstGeom() != null && sp.getPrstGeom().getPrst() != null
            && sp.getPrstGeom().getPrst() != STShapeType.RECT) {
            return true;                    // a non-rectangular preset is a real outline
        }
        CTLineProperties ln = sp.getLn();
        // noFill wins over any fill that is also set. An ln holding only a width and no fill is
        // not a frame.
        return ln != null && ln.getNoFill() == null
            && (ln.getSolidFill() != null || ln.getGradFill() != null || ln.getPattFill() != null);
    }

    /**
     * Whether the picture's shape has a solid, gradient or pattern fill (and no
     * {@code noFill}) that would show behind it.
     */
    static boolean fillBehind(Pic pic) {
        if (pic == null || pic.getSpPr() == null) {
            return false;
        }
        CTShapeProperties sp = pic.getSpPr();
        // As with the line, noFill vetoes any fill; a fill counts only when solid, gradient or
        // pattern is present.
        return sp.getNoFill() == null
            && (sp.getSolidFill() != null || sp.getGradFill() != null || sp.getPattFill() != null);
    }

    /**
     * Draw the picture with its effects, frame and fill as one {@code <svg>}.
     * Returns {@code null} when there is nothing worth drawing, the picture
     * can't be read, or the drawer fails or draws it plain -- so the caller falls
     * back to the plain {@code <image>}.
     *
     * <p>Effects are layered under the picture ({@link
     * ShapeDrawer.EffectLayer#UNDER}), over it ({@link
     * ShapeDrawer.EffectLayer#OVER}), or in its place ({@link
     * ShapeDrawer.EffectLayer#REPLACE}). Effects outside the replacement layer
     * are trimmed to {@code clip} above and below the picture.
     */
    static Element svg(Document document, WordprocessingMLPackage pkg, Pic pic,
            double w, double h, BinaryPart part, PictureCrop crop, String href, boolean cropped, PictureRecolour recolour, double[] clip, String ids) {
        ShapeDrawer drawer = ShapeDrawer.getDrawer();
        // !(w > 0) rejects NaN as well as zero and negative sizes. Without a registered drawer
        // there is nothing to draw with, so the caller keeps the plain image.
        if (drawer == null || pic == null || pic.getSpPr() == null || part == null || !(w > 0) || !(h > 0)) {
            return null;
        }
        CTEffectList fx = effects(pic);
        // Computed once here and reused below; framed already calls effects and is3d internally.
        boolean framed = framed(pic);
        // Only a frame or a fill behind the picture gives anything to draw.
        if (!framed && !fillBehind(pic)) {
            return null;
        }
        byte[] bytes;
        try {
            // A part whose bytes can't be fetched is not reported; the caller just draws its plain
            // image.
            bytes = part.getBytes();
        } catch (Exception e) {
            return null;
        }
        if (recolour == null) {
            // Normalised so the later isNone and mayAddAlpha calls never see null.
            recolour = PictureRecolour.NONE;
        }
        // A frameless picture only needs drawing over its fill when it can be
        // transparent: with an alpha of its own, or one the recolour may add.
        if (!framed && !hasAlpha(bytes) && !recolour.mayAddAlpha()) {
            return null;
        }
        // Decode the picture once for the drawer when it has effects or 3-D,
        // recoloured before the drawer samples it.
        BufferedImage picture = null;
        // Only effects and 3-D need sampled pixels. A frame or fill alone leaves picture null, and
        // the drawer works from the geometry.
        if ((fx != null || is3d(pic))) {
            picture = read(bytes, w, h, crop);
            if (picture == null) {
                // The drawing still goes ahead with a null raster; only the report records the
                // unread part.
                report("render.effect.picture_unread", part.getPartName() == null ? "" : part.getPartName().getName());
            }
            else if (!recolour.isNone()) {
                // Recolouring happens before the drawer samples the raster, so shadows and
                // reflections take on the recoloured pixels. The pixel density is measured over
                // the cropped width.
                picture = recolour.apply(picture, pixelsPerPoint(picture, w, crop), PictureRecolour.formatOf(bytes));
            }
        }
        // Without an href of its own, a recoloured picture is drawn from its
        // recoloured raster.
        if (href == null && !recolour.isNone()) {
            // The raster decoded above is reused when there is one. Otherwise the picture is read
            // with a null crop, which affects only the subsampling step, not which region is
            // decoded.
            BufferedImage whole = picture != null ? picture : read(bytes, w, h, null);
            // A raster taken from above is already recoloured, so only a freshly read one is
            // recoloured here.
            if (whole != null && picture == null) {
                whole = recolour.apply(whole, pixelsPerPoint(whole, w, PictureCrop.NONE), PictureRecolour.formatOf(bytes));
            }
            // If encoding fails, href stays null and the image falls back to the part's original
            // bytes further down.
            href = whole == null ? null : png(whole);
        }
        ThemeColors theme = null;   // a shape fill/line may reference a:schemeClr
        try {
            // A missing theme is not fatal; theme stays null and the drawer receives null.
            theme = pkg == null ? null : ThemeColors.of(pkg);
        }
        catch (Exception e) {
            log.debug("No theme colours: " + e);
        }
        double ppt = 0;                            // image px per pt from the property; 0 when unset
        String ppp = Docx4jProperties.getProperty(PIXELS_PER_POINT_PROPERTY);
        if (ppp != null && !ppp.trim().isEmpty()) {
            try {
                // A blank or non-numeric value leaves ppt at 0, and the drawer gets 0.
                ppt = Double.parseDouble(ppp.trim());
            } catch (NumberFormatException e) {
                log.warn(PIXELS_PER_POINT_PROPERTY + " is not a number: " + ppp);
            }
        }
        // The drawer appends report codes here instead of reporting them itself. Each one is
        // reported below with an empty detail, and only after the drawer returns normally.
        List<String> problems = new ArrayList<String>();
        ShapeDrawer.PictureDrawing drawing;
        try {
            drawing = drawer.drawPicture(pic.getSpPr(), theme, w, h, picture, crop,
                ppt, problems);
        } catch (RuntimeException e) {
            // A drawer failure falls back to the plain image rather than aborting the conversion.
            log.warn("A picture's frame and effects couldn't be drawn: " + e, e);
            return null;
        }
        for (String code : problems) {
            report(code, "");
        }
        // A plain drawing means the drawer found nothing to add, so the caller's image is enough.
        if (drawing == null || drawing.isPlain()) {
            return null;
        }
        // Prefix that keeps this svg's ids distinct from other pictures'.
        String prefix = ids == null ? "" : ids;

        Element svg = document.createElementNS(SVG_NS, "svg");
        svg.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xlink", XLINK_NS);
        // The viewBox is the picture's size in points, so the drawer's layers, which are placed in
        // the same units, line up with the image.
        svg.setAttribute("viewBox", "0 0 " + num(w) + " " + num(h));
        svg.setAttribute("preserveAspectRatio", "none");
        // Visible overflow lets shadows, glow and reflections that reach past the picture's box
        // still show.
        svg.setAttribute("overflow", "visible");
        // Whether some effect takes the picture's place.
        boolean replaced = false;
        // Scanned up front because the decision affects both the REPLACE pass and whether the line
        // is drawn at the end.
        for (ShapeDrawer.EffectPicture p : drawing.getEffects()) {
            if (p.getLayer() == ShapeDrawer.EffectLayer.REPLACE) {
                replaced = true;
            }
        }
        // The shadow is held until the first under-effect that isn't a
        // reflection, or else until the picture's own layer.
        Element shadow = nested(document, drawing.getShadow(), prefix + "s-");
        // Z-order: under effects, the picture (or its replacement), over effects.
        for (ShapeDrawer.EffectLayer layer : new ShapeDrawer.EffectLayer[] {
            ShapeDrawer.EffectLayer.UNDER, ShapeDrawer.EffectLayer.REPLACE,
            ShapeDrawer.EffectLayer.OVER }) {
            // If no non-reflection under-effect took the shadow, it goes here, just beneath the
            // picture or its replacement.
            if (layer == ShapeDrawer.EffectLayer.REPLACE && shadow != null) {
                svg.appendChild(shadow);
                shadow = null;
            }
            if (layer == ShapeDrawer.EffectLayer.REPLACE && !replaced) {
                // Nothing replaces the picture: draw the fill behind it, then the
                // picture itself, clipped to the drawer's outline when there is one.
                Element behind = nested(document, drawing.getBehind(), prefix + "b-");
                if (behind != null) {
                    svg.appendChild(behind);
                }
                // The recoloured href when there is one, else the part's own bytes.
                Element image = picture(document, href != null ? href : dataUri(part, bytes), w, h, crop, cropped);
                // The drawer's outline clips the picture itself, for instance to a non-rectangular
                // preset geometry.
                Shape outline = drawing.getClip();
                if (outline != null) {
                    // An empty outline path yields null, and the image is then appended unclipped.
                    String path = pathData(outline);
                    if (path != null) {
                        Element defs = document.createElementNS(SVG_NS, "defs");
                        Element cp = document.createElementNS(SVG_NS, "clipPath");
                        cp.setAttribute("id", prefix + "outline");
                        Element pe = document.createElementNS(SVG_NS, "path");
                        pe.setAttribute("d", path);
                        // Honour the outline's own fill rule.
                        if (outline.getPathIterator(null).getWindingRule() == PathIterator.WIND_EVEN_ODD) {
                            pe.setAttribute("clip-rule", "evenodd");
                        }
                        cp.appendChild(pe);
                        defs.appendChild(cp);
                        svg.appendChild(defs);
                        Element g = document.createElementNS(SVG_NS, "g");
                        // The clip goes on a wrapping group rather than on the image, so it also
                        // covers the nested svg that picture builds for an uncropped crop window.
                        g.setAttribute("clip-path", "url(#" + prefix + "outline)");
                        g.appendChild(image);
                        image = g;
                    }
                }
                svg.appendChild(image);
            } else {
                // Effects in the current layer are emitted in the order the drawer listed them.
                for (ShapeDrawer.EffectPicture p : drawing.getEffects()) {
                    if (p.getLayer() != layer) {
                        continue;
                    }
                    // Reflections under the picture are drawn below the shadow. The first other
                    // under-effect is placed just above the shadow.
                    if (layer == ShapeDrawer.EffectLayer.UNDER && shadow != null && !"reflection".equals(p.getEffect())) {
                        svg.appendChild(shadow);
                        shadow = null;
                    }
                    // Replacement layers are never trimmed by clip; under and over layers are
                    // clipped to the band around the picture.
                    Element e = effect(document, p, layer == ShapeDrawer.EffectLayer.REPLACE
                        ? null : clip, h);
                    if (e != null) {
                        svg.appendChild(e);
                    }
                }
            }
        }
        // When an effect replaces the picture, the outline line is left out as well.
        if (!replaced) {
            Element line = nested(document, drawing.getLine(), prefix + "l-");
            if (line != null) {
                svg.appendChild(line);
            }
        }
        return svg;
    }

    /**
     * A document drawn by the drawer, imported as a nested {@code <svg>} placed
     * and sized by its own {@code viewBox}, with overflow visible and its ids
     * prefixed by {@code prefix} so several drawings can share one document.
     * {@code null} when there is no drawing or its viewBox isn't four numbers.
     */
    private static Element nested(Document document, Document drawn, String prefix) {
        if (drawn == null || drawn.getDocumentElement() == null) {
            return null;
        }
        // The import is deep, so the drawer's whole tree is copied into this document, and the
        // drawer's own document stays unchanged.
        Element e = (Element) document.importNode(drawn.getDocumentElement(), true);
        // Splits on whitespace and commas. Example: "0, -5 120 90" gives x=0, y=-5, width=120,
        // height=90, so the nested svg sits at its own viewBox in the parent's coordinates.
        String[] vb = e.getAttribute("viewBox").trim().split("[\\s,]+");
        if (vb.length != 4) {
            return null;
        }
        e.setAttribute("x", vb[0]);
        e.setAttribute("y", vb[1]);
        e.setAttribute("width", vb[2]);
        e.setAttribute("height", vb[3]);
        e.setAttribute("overflow", "visible");
        // Renames the ids, presumably along with references to them, so several nested drawings in
        // one document can't collide.
        SvgIds.prefix(e, prefix);
        return e;
    }

    /**
     * The SVG {@code d} of a shape outline -- its MoveTo/LineTo/QuadTo/CurveTo/
     * Close segments -- or {@code null} for an empty path.
     */
    static String pathData(Shape shape) {
        // The six-slot buffer is reused for every segment. Quads fill four slots and cubics six,
        // and only those are written.
        StringBuilder b = new StringBuilder();
        double[] c = new double[6];
        PathIterator it = shape.getPathIterator(null);
        while (!it.isDone()) {
            // Example: a MOVETO at (1, 2.5) becomes "M1 2.5". Segments are concatenated with no
            // separator, since each starts with its command letter.
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    b.append('M').append(num(c[0])).append(' ').append(num(c[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    b.append('L').append(num(c[0])).append(' ').append(num(c[1]));
                    break;
                case PathIterator.SEG_QUADTO:
                    b.append('Q').append(num(c[0])).append(' ').append(num(c[1]))
                        .append(' ').append(num(c[2])).append(' ').append(num(c[3]));
                    break;
                case PathIterator.SEG_CUBICTO:
                    b.append('C').append(num(c[0])).append(' ').append(num(c[1]))
                        .append(' ').append(num(c[2])).append(' ').append(num(c[3]))
                        .append(' ').append(num(c[4])).append(' ').append(num(c[5]));
                    break;
                case PathIterator.SEG_CLOSE:
                    b.append('Z');
                    break;
                default:
                    break;
            }
            it.next();
        }
        // An empty path yields null rather than "", so callers can skip the clip.
        return b.length() == 0 ? null : b.toString();
    }

    /**
     * Image pixels per picture point, on the visible (cropped) width.
     */
    private static double pixelsPerPoint(BufferedImage picture, double w, PictureCrop crop) {
        PictureCrop c = crop == null ? PictureCrop.NONE : crop;
        // Negative crops, which extend the picture, count as 0. The 0.01 floor keeps a crop
        // covering the whole width from giving zero or a negative width. Example: left 0.1, right
        // 0.2, a 700 px image and w=100 give 700×0.7/100 = 4.9.
        double fw = Math.max(0.01, 1.0 - Math.max(0, c.left) - Math.max(0, c.right));
        return w > 0 ? picture.getWidth() * fw / w : 0;
    }

    /**
     * Whether the picture carries an alpha channel -- read off its first {@link
     * ImageTypeSpecifier} without decoding a pixel. {@code false} when it can't
     * be read.
     */
    static boolean hasAlpha(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        // OutOfMemoryError is caught as well, so an image bomb's header read falls back to false
        // instead of ending the conversion.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (in == null) {
                return false;
            }
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (!it.hasNext()) {
                return false;
            }
            // Only the first reader ImageIO offers is asked.
            ImageReader reader = it.next();
            try {
                reader.setInput(in, true, true);
                Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0);
                // Only the first advertised type is checked, so an image whose reader lists an
                // opaque type first counts as having no alpha.
                return types.hasNext() && types.next().getColorModel().hasAlpha();
            } finally {
                reader.dispose();
            }
        } catch (Exception | OutOfMemoryError e) {
            log.debug("The picture's header wasn't read: " + e);
            return false;
        }
    }

    /**
     * The plain {@code <image>}. A picture with a crop not yet applied is
     * wrapped in a nested {@code <svg>} whose {@code viewBox} keeps just the
     * visible window; otherwise the image fills the frame, inset by the crop's
     * frame padding when an already cropped picture pads.
     */
    private static Element picture(Document document, String href,
            double w, double h, PictureCrop crop, boolean cropped) {
        // A null crop is treated as no crop, just as in read and pixelsPerPoint.
        PictureCrop c = crop == null ? PictureCrop.NONE : crop;
        if (cropped || c.isNone()) {                  // already cropped, or uncropped
            // Example: a frame padding of {0.1, 0, 0.1, 0} with w=100 places the image at x=10
            // with width 80, so the cropped picture stays inset in the frame.
            double[] pad = cropped && c.pads() ? c.framePadding()
                : new double[] { 0, 0, 0, 0 };
            return image(document, href, w * pad[0], h * pad[1],
                w * (1 - pad[0] - pad[2]), h * (1 - pad[1] - pad[3]));
        }
        // The image is drawn into a unit square, and this viewBox shows just the kept window of
        // it. Example: crops left 0.1, right 0.2, top 0, bottom 0.1 give viewBox "0.1 0 0.7 0.9",
        // which is stretched over w by h.
        Element view = document.createElementNS(SVG_NS, "svg");
        view.setAttribute("x", "0");
        view.setAttribute("y", "0");
        view.setAttribute("width", num(w));
        view.setAttribute("height", num(h));
        view.setAttribute("viewBox", num(c.left) + " " + num(c.top)
            + " " + num(1 - c.left - c.right) + " " + num(1 - c.top - c.bottom));
        view.setAttribute("preserveAspectRatio", "none");
        view.appendChild(image(document, href, 0, 0, 1, 1));
        return view;
    }

    /**
     * One effect's raster as an {@code <image>} at its computed place. With a
     * {@code clip}, the rows outside the band {@code [-clip[0], h + clip[1]]}
     * are trimmed before encoding, and an effect wholly outside it is dropped.
     */
    private static Element effect(Document document, ShapeDrawer.EffectPicture p, double[] clip, double h) {
        BufferedImage im = p.getImage();
        Rectangle2D place = p.getPlace();
        if (clip != null) {
            // Example: h=100 and clip {10, 20} give the band −10 to 120 in picture points.
            double top = -clip[0], bottom = h + clip[1];   // picture-local bounds
            // Image rows per point, and the row range lying within the band.
            double pph = im.getHeight() / place.getHeight();
            int r0 = (int) Math.max(0.0, Math.floor((top - place.getY()) * pph));
            int r1 = (int) Math.min(im.getHeight(), Math.ceil((bottom - place.getY()) * pph));
            if (r1 <= r0) {
                return null;                 // nothing lies within the band
            }
            if (r0 > 0 || r1 < im.getHeight()) {
                // Trim the rows outside the band so only the band is encoded.
                im = im.getSubimage(0, r0, im.getWidth(), r1 - r0);
                place = new Rectangle2D.Double(place.getX(), place.getY() + r0 / pph,
                    place.getWidth(), (r1 - r0) / pph);
            }
        }
        // Every layer is written as PNG, whatever the source picture's format, so its alpha
        // survives.
        String uri = png(im);
        if (uri == null) {
            return null;                     // an unwritable layer is simply absent.
        }
        return image(document, uri, place.getX(), place.getY(), place.getWidth(), place.getHeight());
    }

    private static Element image(Document document, String href,
            double x, double y, double w, double h) {
        Element image = document.createElementNS(SVG_NS, "image");
        image.setAttribute("x", num(x));
        image.setAttribute("y", num(y));
        image.setAttribute("width", num(w));
        image.setAttribute("height", num(h));
        image.setAttribute("preserveAspectRatio", "none");
        // SVG 1.1 xlink form.
        image.setAttributeNS(XLINK_NS, "xlink:href", href);
        return image;
    }

    /**
     * Decode the picture for its effects, subsampled by the largest whole step
     * that still gives about 400 pixels per inch over its visible (cropped)
     * area, and further until it fits {@link #MAX_READ_PIXELS}. {@code null}
     * when the picture can't be read.
     */
    static BufferedImage read(byte[] bytes, double w, double h, PictureCrop crop) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (in == null) {
                return null;
            }
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (!it.hasNext()) {
                return null;
            }
            ImageReader reader = it.next();
            try {
                // seek forward only, ignoring metadata
                reader.setInput(in, true, true);
                int pw = reader.getWidth(0);
                int ph = reader.getHeight(0);
                if (pw <= 0 || ph <= 0) {
                    return null;
                }
                PictureCrop c = crop == null ? PictureCrop.NONE : crop;
                // The crop fractions are clamped the same way as in pixelsPerPoint, so a heavy
                // crop asks for more source pixels to cover the visible part.
                double fw = Math.max(0.01, 1.0 - Math.max(0, c.left) - Math.max(0, c.right));
                double fh = Math.max(0.01, 1.0 - Math.max(0, c.top) - Math.max(0, c.bottom));
                // Source pixels needed for the whole image at 400 pixels per inch.
                double needW = w * 400.0 / 72.0 / fw;
                double needH = h * 400.0 / 72.0 / fh;
                // The floor and the minimum keep at least 400 pixels per inch on both axes; a
                // source already smaller than that is read at step 1.
                int step = Math.max(1, (int) Math.floor(Math.min(pw / needW, ph / needH)));
                // The integer division matches the rounded-down size a subsampled read produces,
                // and the long product can't overflow.
                while ((long) (pw / step) * (ph / step) > MAX_READ_PIXELS) {
                    step++;
                }
                ImageReadParam param = reader.getDefaultReadParam();
                if (step > 1) {
                    // The offsets are 0, so the kept pixels start at the top-left source pixel.
                    param.setSourceSubsampling(step, step, 0, 0);
                }
                return reader.read(0, param);
            } finally {
                reader.dispose();
            }
        } catch (Exception | OutOfMemoryError e) {
            // An unreadable or over-large picture falls back to the plain image.
            log.debug("Picture not read for its effects: " + e);
            return null;
        }
    }

    /**
     * A picture source as a data URI: a {@code data:} URI as it is; a file path
     * or {@code file:} URI read and typed by its PNG, JPEG, GIF or BMP
     * signature. {@code null} for an empty source, a missing, unrecognised or
     * over-256 MiB file, or one that can't be read.
     */
    static String dataUri(String src) {
        if (src == null || src.isEmpty()) {
            return null;
        }
        // A data URI passes through unchanged, without checking its type.
        if (src.startsWith("data:")) {
            return src;
        }
        try {
            // A file: URI goes through URI so escapes are decoded. Anything else is a plain path,
            // and a malformed one throws and returns null below.
            Path path = src.startsWith("file:") ? Paths.get(new URI(src)) : Paths.get(src);
            // Missing files, directories and anything over 256 MiB are refused before the file is
            // read whole into memory.
            if (!Files.isRegularFile(path) || Files.size(path) > 256L * 1024 * 1024) {
                return null;
            }
            byte[] b = Files.readAllBytes(path);
            String type;
            // The type comes from the leading signature bytes, not from the file name. Anything
            // not PNG, JPEG, GIF or BMP returns null.
            if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
                type = "image/png";
            } else if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
                type = "image/jpeg";
            } else if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
                type = "image/gif";
            } else if (b.length > 1 && b[0] == 'B' && b[1] == 'M') {
                type = "image/bmp";
            } else {
                type = null;
            }
            if (type == null) {
                return null;
            }
            return "data:" + type + ";base64," + Base64.getEncoder().encodeToString(b);
        } catch (Exception e) {
            log.debug("The picture's file wasn't read: " + e);
            return null;
        }
    }

    /**
     * A picture part's bytes as a base64 data URI, typed by the part's content
     * type.
     */
    private static String dataUri(BinaryPart part, byte[] bytes) {
        String type = part.getContentType();
        if (type == null || type.isEmpty()) {
            // Without a content type the URI still carries the bytes, though a viewer may not know
            // how to show them.
            type = "application/octet-stream";  // no content type known
        }
        return "data:" + type + ";base64,"
            + Base64.getEncoder().encodeToString(bytes);
    }

    /** A decoded raster as a PNG data-URI, or {@code null} if it can't be written. */
    private static String png(BufferedImage im) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false when no PNG writer accepts the raster's type, which is
            // treated like a write failure.
            if (!ImageIO.write(im, "png", out)) {
                return null;
            }
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            log.warn("An effect picture couldn't be written: " + e);
            return null;
        }
    }

    /**
     * Report a deviation to the conversion report on every occurrence, and log
     * it once per code per JVM.
     */
    static void report(String code, String detail) {
        // The report gets every occurrence. The log line is written only when the concurrent set
        // newly adds the code, so only once per code even across threads.
        ConversionReport.report(code, detail);
        if (REPORTED.add(code)) {
            log.warn(code + (detail.isEmpty() ? "" : ": " + detail)
                + " (a picture's effects aren't all drawn; further ones not logged)");
        }
    }

    /**
     * A coordinate for the SVG -- fixed-point to four places with trailing zeros
     * and the decimal point trimmed, since {@code Double.toString} writes
     * scientific notation ({@code 1.0E-4}) for small values and SVG attribute
     * numbers have no exponent form.
     */
    static String num(double v) {
        // Locale.ROOT always gives a '.' as the decimal point.
        String s = String.format(Locale.ROOT, "%.4f", v);
        // Trims zeros, then the point, and stops once the point is gone, so integer digits
        // survive. Example: "100.0000" becomes "100", and "1.5000" becomes "1.5".
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
            s = s.substring(0, s.length() - 1);
        }
        // Example: −0.00001 formats as "-0.0000", trims to "-0" and is returned as "0".
        return s.equals("-0") ? "0" : s;    // formatting can round a sliver below zero.
    }
}
