/*
 * Looks up the shaded faces listed for a preset shape's type number in a bundled XML resource and
 * turns each face into a fillable outline at the shape's size. spt works out the type number.
 * faces then walks the listed faces in order: a face with its own path is measured through
 * VmlGeometry against the shape's definition, and a pathless face takes the matching set from the
 * shape's own outlines. Holder parses the resource once, on first use, and every later call shares
 * the resulting read-only map.
 */
package org.docx4j.model.shapes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.dml.STPathFillMode;
import org.docx4j.utils.ResourceUtils;
import org.docx4j.vml.CTPath;
import org.docx4j.vml.CTShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The shaded faces Word draws on a preset shape, as outlines the renderer fills.
 * <p>
 * Which faces a preset has is read once from {@code word-vml-shades.xml}, per {@code spt}. A
 * face's path is expressed in the preset's own coordinates and measured through
 * {@link VmlGeometry}; a face without a path takes the shape's own outline of its set.
 */
public final class VmlShades {

  private static final Logger log = LoggerFactory.getLogger(VmlShades.class);

  private VmlShades() {
  }

  /** One face: the set it belongs to, its outline, and whether it is taken from the shape's own outline. */
  public static final class Face {

    /**
     * An index into the shape's outline sets; a pathless face uses it to pick its outline.
     */
    private final int set;

    private final ShapeOutline outline;

    private final boolean setFill;

    Face(int set, ShapeOutline outline, boolean setFill) {
      this.set = set;
      this.outline = outline;
      this.setFill = setFill;
    }

    /** Whether the face is the shape's own outline of its set. */
    public boolean isSetFill() {
      return setFill;
    }

    /** The set the face belongs to. */
    public int getSet() {
      return set;
    }

    public ShapeOutline getOutline() {
      return outline;
    }
  }

  /** One written face: a set, its fill, and where it comes from. */
  private static final class Written {

    /**
     * The number from the set attribute, or 0 when that attribute is empty.
     */
    final int set;

    /**
     * The fill mode the face is painted with, from the mode attribute.
     */
    final STPathFillMode mode;

    /** A preset's own path, or "" for the shape's. */
    final String path;

    Written(int set, STPathFillMode mode, String path) {
      this.set = set;
      this.mode = mode;
      this.path = path;
    }
  }

  /**
   * The faces of one shape, or an empty list when none are known for its type.
   */
  public static List<Face> faces(VmlShapes.Resolved r, double widthPt, double heightPt) {
    // A negative type means no faces apply, and FACES is never consulted.
    int spt = spt(r);
    List<Written> written = spt < 0 ? null : Holder.FACES.get(spt);
    if (written == null || written.isEmpty()) {
      return Collections.emptyList();
    }
    List<Face> out = new ArrayList<>();
    // The shape's own outlines are measured at most once, and only when a pathless face needs
    // them.
    ShapeOutlines own = null;
    for (Written f : written) {
      if (f.path.isEmpty()) {
        if (own == null) {
          own = r.outlines(widthPt, heightPt);
        }
        // A pathless face is dropped when the shape's outlines carry a problem or have no set at
        // its index; a kept face reuses that set's path but takes the face's own fill mode.
        if (own.getProblem() == null && f.set < own.getOutlines().size()) {
          out.add(new Face(f.set, new ShapeOutline(own.getOutlines().get(f.set).getPath(),
              f.mode, false, false), true));
        }
        continue;
      }
      // The face's path is measured at the shape's size.
      ShapeOutlines o = VmlGeometry.outlines(r.definition().path(f.path), widthPt, heightPt);
      // A face whose path can't be measured is skipped, and the remaining faces are still
      // returned.
      if (o.getProblem() != null) {
        continue;
      }
      // Every outline of a path face is kept, each tagged with the face's set and mode and marked
      // as not coming from the shape's own outline.
      for (ShapeOutline s : o.getOutlines()) {
        out.add(new Face(f.set, new ShapeOutline(s.getPath(), f.mode, false, false), false));
      }
    }
    return out;
  }

  /** Every type that has faces. */
  public static Set<Integer> types() {
    // The key set of an unmodifiable map, so callers can't change it through this view.
    return Holder.FACES.keySet();
  }

  /**
   * The shape's type number: its shapetype's {@code spt}, or else the number its type names;
   * -1 when it is not a shape with a shapetype, or when it has a path of its own.
   */
  static int spt(VmlShapes.Resolved r) {
    if (r == null || r.getKind() != VmlShapes.Kind.SHAPE || r.getShapetype() == null) {
      return -1;
    }
    CTShape shape = r.getShape();
    // A path on the shape itself, or an own CTPath with a v attribute, replaces the preset
    // geometry, so the preset's faces aren't used.
    if (shape.getPath() != null
        || (r.own(CTPath.class) != null && r.own(CTPath.class).getV() != null)) {
      return -1;
    }
    Float spt = r.getShapetype().getSpt();
    if (spt != null) {
      return Math.round(spt);
    }
    // Without an spt on the shapetype, the number comes from the shape's type reference through
    // VmlShapes.typeNumber.
    return VmlShapes.typeNumber(shape.getType());
  }

  /**
   * A lazy holder: the JVM loads this class, and so parses the resource, on the first access to
   * FACES, once and thread-safely.
   */
  private static final class Holder {

    static final Map<Integer, List<Written>> FACES =
        read("org/docx4j/model/shapes/word-vml-shades.xml");

    private static Map<Integer, List<Written>> read(String resource) {
      Map<Integer, List<Written>> out = new HashMap<>();
      try (InputStream is = ResourceUtils.getResource(resource)) {
        Document dom = XmlUtils.getNewDocumentBuilder().parse(is);
        NodeList shades = dom.getDocumentElement().getElementsByTagName("shade");
        for (int i = 0; i < shades.getLength(); i++) {
          Element shade = (Element) shades.item(i);
          // A missing or non-numeric spt throws NumberFormatException, which ends the read in the
          // catch below.
          int spt = Integer.parseInt(shade.getAttribute("spt"));
          List<Written> faces = new ArrayList<>();
          // getElementsByTagName searches all descendants, so every face under the shade counts,
          // in document order.
          NodeList fs = shade.getElementsByTagName("face");
          for (int j = 0; j < fs.getLength(); j++) {
            Element f = (Element) fs.item(j);
            String set = f.getAttribute("set");
            // getAttribute returns "" when an attribute is absent, so a face without a path gets
            // "" and is taken from the shape's own outline.
            faces.add(new Written(set.isEmpty() ? 0 : Integer.parseInt(set),
                STPathFillMode.fromValue(f.getAttribute("mode")), f.getAttribute("path")));
          }
          // A later shade with the same spt replaces an earlier one.
          out.put(spt, Collections.unmodifiableList(faces));
        }
      } catch (Exception e) {
        // Whatever was read before the failure is kept; the rest of the types have no faces.
        log.warn("Word's shaded faces couldn't be read from " + resource + ": " + e);
      }
      return Collections.unmodifiableMap(out);
    }
  }
}
