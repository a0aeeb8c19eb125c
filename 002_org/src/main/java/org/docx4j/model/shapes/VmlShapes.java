package org.docx4j.model.shapes;

import jakarta.xml.bind.JAXBElement;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.utils.ResourceUtils;
import org.docx4j.vml.CTArc;
import org.docx4j.vml.CTCurve;
import org.docx4j.vml.CTF;
import org.docx4j.vml.CTFill;
import org.docx4j.vml.CTFormulas;
import org.docx4j.vml.CTGroup;
import org.docx4j.vml.CTH;
import org.docx4j.vml.CTHandles;
import org.docx4j.vml.CTImage;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTLine;
import org.docx4j.vml.CTOval;
import org.docx4j.vml.CTPath;
import org.docx4j.vml.CTPolyLine;
import org.docx4j.vml.CTRect;
import org.docx4j.vml.CTRoundRect;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.CTStroke;
import org.docx4j.vml.CTTextPath;
import org.docx4j.vml.STTrueFalse;
import org.docx4j.vml.VmlShapeElements;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves VML shapes against the {@code v:shapetype} their {@code @type}
 * references - one in the same tree, else one of Word's built-in shapetypes.
 * Children and attributes the shape has itself win over the shapetype's.
 */
public final class VmlShapes {

	private static final Logger log = LoggerFactory.getLogger(VmlShapes.class);

	private VmlShapes() {}

	/**
	 * The shapetypes of a tree, by {@code @id}, with the order in which
	 * shapetypes and shapes were met while walking it.
	 */
	public static final class Index {

		private final Map<String, List<Object[]>> byId = new HashMap<>();

		// Shapes met while walking, by identity, with their position.
		private final Map<CTShape, Integer> shapes = new IdentityHashMap<>();

		// Shapes by value, for a shape that is not the instance that was walked.
		private final Map<String, Integer> shapesByKey = new HashMap<>();

		/** References that found no shapetype after a fresh walk. */
		private final Set<String> misses = new HashSet<>();

		private int order;

		private Index() {}

		/**
		 * Built by walking the tree for v:shapetype and v:shape elements,
		 * including those nested in v:group.
		 */
		public static Index of(Object root) {
			Index index = new Index();
			new TraversalUtil(root, new TraversalUtil.CallbackImpl() {

				@Override
				public List<Object> apply(Object o) {
					final Object u = XmlUtils.unwrap(o);
					if (u instanceof CTShapetype) {
						index.add((CTShapetype) u);
					} else if (u instanceof CTShape) {
						index.shape((CTShape) u);
					} else if (u instanceof CTGroup) {
						index.group((CTGroup) u, 0);
					}
					return null;
				}
			});
			return index;
		}

		private void add(CTShapetype t) {
			final int at = order++;
			final String id = t.getVmlId();
			if (id != null) {
				byId.computeIfAbsent(id, k -> new ArrayList<>()).add(new Object[] { at, t });
			}
		}

		/** Records a shape's position; a shape met twice keeps its first. */
		private void shape(CTShape s) {
			if (shapes.containsKey(s)) {
				return;
			}
			final int at = order++;
			shapes.put(s, at);
			shapesByKey.putIfAbsent(key(s), at);
		}

		private void group(CTGroup g, int depth) {
			if (depth > 64) {
				return;
			}
			for (JAXBElement<?> j : g.getPathOrFormulasOrHandles()) {
				final Object u = j.getValue();
				if (u instanceof CTShapetype) {
					add((CTShapetype) u);
				} else if (u instanceof CTShape) {
					shape((CTShape) u);
				} else if (u instanceof CTGroup) {
					group((CTGroup) u, depth + 1);
				}
			}
		}

		/** The attributes a shape is recognised by when its instance differs. */
		private static String key(CTShape s) {
			return s.getVmlId() + "\u0000" + s.getSpid() + "\u0000" + s.getType() + "\u0000" + s.getStyle();
		}

		/**
		 * The shapetype for a {@code v:shape/@type} reference, matched on
		 * {@code @id}; of several with one id, the last.
		 */
		public CTShapetype get(String type) {
			return get(type, null);
		}

		/**
		 * As {@link #get(String)}, but taking the last shapetype of the id met
		 * before the shape; the last of all when the shape wasn't met.
		 */
		public CTShapetype get(String type, CTShape shape) {
			if (type == null) {
				return null;
			}
			final String id = type.startsWith("#") ? type.substring(1) : type;
			final List<Object[]> all = byId.get(id);
			if (all == null) {
				return null;
			}
			Integer at = shape == null ? null : shapes.get(shape);
			// Not in the tree we were given: look it up by value
			if (at == null && shape != null) {
				at = shapesByKey.get(key(shape));
			}
			if (at == null) {
				return (CTShapetype) all.get(all.size() - 1)[1];
			}
			CTShapetype found = null;
			for (Object[] t : all) {
				if ((Integer) t[0] > at) {
					break;
				}
				found = (CTShapetype) t[1];
			}
			return found;
		}
	}

	/**
	 * The topmost ancestor reached through {@code getParent}; capped, because a
	 * cycle in the tree shouldn't hang this.
	 */
	public static Object root(Object o) {
		Object at = o;
		for (int i = 0; i < 10_000 && at instanceof Child; i++) {
			final Object up = ((Child) at).getParent();
			if (up == null) {
				break;
			}
			at = up;
		}
		return at;
	}

	/** A shape resolved against the tree under {@code root}. */
	public static Resolved resolve(CTShape shape, Object root) {
		return resolve(shape, root, null);
	}

	/** As {@link #resolve(CTShape, Object)}, with a cache of indexes by root. */
	public static Resolved resolve(CTShape shape, Object root, Map<Object, Index> cache) {
		return resolve((VmlShapeElements) shape, root, cache);
	}

	/**
	 * Any VML shape element. Only a v:shape references a shapetype; other
	 * elements resolve without one. A null {@code root} is taken from the
	 * shape's ancestors.
	 */
	public static Resolved resolve(VmlShapeElements shape, Object root, Map<Object, Index> cache) {
		if (!(shape instanceof CTShape)) {
			return new Resolved(shape, null);
		}
		final CTShape s = (CTShape) shape;
		if (root == null) {
			root = root(s);
		}
		CTShapetype type = null;
		final String ref = s.getType();
		if (ref != null && root != null) {
			Index index = cache == null ? null : cache.get(root);
			if (index == null) {
				index = Index.of(root);
				if (cache != null) {
					cache.put(root, index);
				}
			}
			type = index.get(ref, s);
			// Walk again when the reference missed and no fresh walk has proven
			// the miss, or when the shapetype found no longer belongs to this tree.
			if ((type == null && !index.misses.contains(ref))
							|| (type != null && root(type) != root)) {
				final Index again = Index.of(root);
				if (cache != null) {
					cache.put(root, again);
				}
				type = again.get(ref, s);
				if (type == null) {
					again.misses.add(ref);
				}
			}
		}
		if (type == null && ref != null) {
			type = VmlShapes.builtIn(ref);
		}
		return new Resolved(s, type);
	}

	// Word's built-in shapetype ids: _x0000_t followed by the shape type number
	private static final Pattern BUILT_IN_ID = Pattern.compile("#?_x0000_t(\\d{1,4})");

	public static final double THINNEST_LINE = 0.24;

	/** Word's built-in shapetype for an id of the form {@code _x0000_tN}, or null. */
	public static CTShapetype builtIn(String ref) {
		final Matcher m = ref == null ? null : BUILT_IN_ID.matcher(ref.trim());
		return m == null || !m.matches() ? null : BuiltIns.TYPES.get(Integer.valueOf(m.group(1)));
	}

	/** Word's built-in shapetypes, read once from the classpath. */
	private static final class BuiltIns {

		// Read in this order; a later resource wins on the same number.
		static final Map<Integer, CTShapetype> TYPES = read(
						"org/docx4j/model/shapes/word-wordart-shapetypes.xml",
						"org/docx4j/model/shapes/word-vml-shapetypes.xml");

		private static Map<Integer, CTShapetype> read(String... resources) {
			final Map<Integer, CTShapetype> out = new HashMap<>();
			for (String resource : resources) {
				read(resource, out);
			}
			return Collections.unmodifiableMap(out);
		}

		private static void read(String resource, Map<Integer, CTShapetype> out) {
			try (InputStream is = ResourceUtils.getResource(resource)) {
				final Document dom = XmlUtils.getNewDocumentBuilder().parse(is);
				for (Node n = dom.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && "shapetype".equals(n.getLocalName())) {
						final Object o = XmlUtils.unwrap(XmlUtils.unmarshal(n, Context.jc, CTShapetype.class));
						if (o instanceof CTShapetype) {
							final Matcher m = BUILT_IN_ID.matcher(String.valueOf(((CTShapetype) o).getVmlId()));
							if (m.matches()) {
								out.put(Integer.valueOf(m.group(1)), (CTShapetype) o);
							}
						}
					}
				}
			} catch (Exception e) {
				log.warn("Word's built-in shapetypes couldn't be read from " + resource + ": " + e);
			}
		}
	}

	/** The MSOSPT name for a shape type number, {@code null} when there is none. */
	public static String typeName(int spt) {
		return Names.BY_NUMBER.get(Integer.valueOf(spt));
	}

	/** The number a {@code _x0000_tN} reference names, {@code -1} if it names none. */
	public static int typeNumber(String ref) {
		final Matcher m = ref == null ? null : BUILT_IN_ID.matcher(ref.trim());
		return m == null || !m.matches() ? -1 : Integer.parseInt(m.group(1));
	}

	private static final class Names {

		// Tab-separated number and name per line; lines starting with # are skipped
		static final Map<Integer, String> BY_NUMBER = read(
						"org/docx4j/model/shapes/msospt-names.tsv");

		private static Map<Integer, String> read(String resource) {
			final Map<Integer, String> out = new HashMap<>();
			try (BufferedReader r = new BufferedReader(
							new InputStreamReader(ResourceUtils.getResource(resource),
							StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null) {
					if (!line.startsWith("#") && !line.isEmpty()) {
						final String[] f = line.split("\t");
						out.put(Integer.valueOf(f[0]), f[1]);
					}
				}
			} catch (Exception e) {
				log.warn("The MSOSPT names couldn't be read from " + resource + ": " + e);
			}
			return Collections.unmodifiableMap(out);
		}
	}

	/** The numbers of the built-in shapetypes. */
	public static Set<Integer> builtInTypes() {
		return BuiltIns.TYPES.keySet();
	}

	/** Which kind of VML element a shape is. */
	public enum Kind {

		SHAPE, RECT, ROUNDRECT, OVAL, LINE, POLYLINE, ARC, CURVE, IMAGE, OTHER;

		static Kind of(Object e) {
			if (e instanceof CTShape) {
				return SHAPE;
			} else if (e instanceof CTRect) {
				return RECT;
			} else if (e instanceof CTRoundRect) {
				return ROUNDRECT;
			} else if (e instanceof CTOval) {
				return OVAL;
			} else if (e instanceof CTLine) {
				return LINE;
			} else if (e instanceof CTPolyLine) {
				return POLYLINE;
			} else if (e instanceof CTArc) {
				return ARC;
			} else if (e instanceof CTCurve) {
				return CURVE;
			} else if (e instanceof CTImage) {
				return IMAGE;
			}
			return OTHER;
		}
	}

	/** Accessors for the attributes the VML shape elements share, by element class. */
	private static final class Attrs {

		final Function<Object, STTrueFalse> filled, stroked;
		final Function<Object, String> strokeweight, fillcolor, strokecolor, style;

		<E> Attrs(Class<E> c,
						Function<E, STTrueFalse> filled,
						Function<E, STTrueFalse> stroked,
						Function<E, String> strokeweight,
						Function<E, String> fillcolor,
						Function<E, String> strokecolor,
						Function<E, String> style) {
			this.filled = o -> filled.apply(c.cast(o));
			this.stroked = o -> stroked.apply(c.cast(o));
			this.strokeweight = o -> strokeweight.apply(c.cast(o));
			this.fillcolor = o -> fillcolor.apply(c.cast(o));
			this.strokecolor = o -> strokecolor.apply(c.cast(o));
			this.style = o -> style.apply(c.cast(o));
		}

		static final Map<Class<?>, Attrs> BY_CLASS = new HashMap<>();

		static {
			BY_CLASS.put(CTShape.class, new Attrs(CTShape.class,
							CTShape::getFilled, CTShape::getStroked, CTShape::getStrokeweight,
							CTShape::getFillcolor, CTShape::getStrokecolor, CTShape::getStyle));
			BY_CLASS.put(CTRect.class, new Attrs(CTRect.class,
							CTRect::getFilled, CTRect::getStroked, CTRect::getStrokeweight,
							CTRect::getFillcolor, CTRect::getStrokecolor, CTRect::getStyle));
			BY_CLASS.put(CTRoundRect.class, new Attrs(CTRoundRect.class,
							CTRoundRect::getFilled, CTRoundRect::getStroked, CTRoundRect::getStrokeweight,
							CTRoundRect::getFillcolor, CTRoundRect::getStrokecolor, CTRoundRect::getStyle));
			BY_CLASS.put(CTOval.class, new Attrs(CTOval.class,
							CTOval::getFilled, CTOval::getStroked, CTOval::getStrokeweight,
							CTOval::getFillcolor, CTOval::getStrokecolor, CTOval::getStyle));
			BY_CLASS.put(CTLine.class, new Attrs(CTLine.class,
							CTLine::getFilled, CTLine::getStroked, CTLine::getStrokeweight,
							CTLine::getFillcolor, CTLine::getStrokecolor, CTLine::getStyle));
			BY_CLASS.put(CTPolyLine.class, new Attrs(CTPolyLine.class,
							CTPolyLine::getFilled, CTPolyLine::getStroked, CTPolyLine::getStrokeweight,
							CTPolyLine::getFillcolor, CTPolyLine::getStrokecolor, CTPolyLine::getStyle));
			BY_CLASS.put(CTArc.class, new Attrs(CTArc.class,
							CTArc::getFilled, CTArc::getStroked, CTArc::getStrokeweight,
							CTArc::getFillcolor, CTArc::getStrokecolor, CTArc::getStyle));
			BY_CLASS.put(CTCurve.class, new Attrs(CTCurve.class,
							CTCurve::getFilled, CTCurve::getStroked, CTCurve::getStrokeweight,
							CTCurve::getFillcolor, CTCurve::getStrokecolor, CTCurve::getStyle));
			BY_CLASS.put(CTImage.class, new Attrs(CTImage.class,
							CTImage::getFilled, CTImage::getStroked, CTImage::getStrokeweight,
							CTImage::getFillcolor, CTImage::getStrokecolor, CTImage::getStyle));
		}

		static Attrs of(Object e) {
			return e == null ? null : BY_CLASS.get(e.getClass());
		}
	}

	/**
	 * A VML element with the shapetype it references, if any. Children inherit
	 * whole, by presence; attributes first-wins, the element's own first.
	 */
	public static final class Resolved {

		private final VmlShapeElements element;
		// The element as a v:shape; null for every other kind of element.
		private final CTShape shape;
		private final CTShapetype type;
		private final Kind kind;
		private final Attrs attrs;

		Resolved(VmlShapeElements element, CTShapetype type) {
			this.element = element;
			this.shape = element instanceof CTShape ? (CTShape) element : null;
			this.type = type;
			this.kind = Kind.of(element);
			this.attrs = Attrs.of(element);
		}

		/** The element as a v:shape, or {@code null} for any other kind. */
		public CTShape getShape() {
			return shape;
		}

		/** The element as written. */
		public VmlShapeElements getElement() {
			return element;
		}

		public Kind getKind() {
			return kind;
		}

		/**
		 * The shapetype, or {@code null} for an element that references none,
		 * or one naming nothing that was found.
		 */
		public CTShapetype getShapetype() {
			return type;
		}

		/** The first EG_ShapeElements child of the given type, own only. */
		public <E> E own(Class<E> kind) {
			return first(element.getEGShapeElements(), kind);
		}

		/** The first child of the given type on the shapetype. */
		public <E> E inherited(Class<E> kind) {
			return type == null ? null : first(type.getEGShapeElements(), kind);
		}

		/** Whether the element or its shapetype has a child of the given type. */
		public boolean has(Class<?> kind) {
			return own(kind) != null || inherited(kind) != null;
		}

		/**
		 * Whether the element is a v:image, or its own or inherited v:imagedata
		 * names a picture.
		 */
		public boolean hasPicture() {
			return kind == Kind.IMAGE
							|| namesPicture(own(CTImageData.class))
							|| namesPicture(inherited(CTImageData.class));
		}

		/** One child's attribute, the element's own first, else the shapetype's. */
		public <E, T> T child(Class<E> kind, Function<E, T> attribute) {
			final E o = own(kind);
			final T v = o == null ? null : attribute.apply(o);
			if (v != null) {
				return v;
			}
			final E t = inherited(kind);
			return t == null ? null : attribute.apply(t);
		}

		/** A v:shape attribute, else the shapetype's. */
		public <T> T attribute(Function<CTShape, T> own, Function<CTShapetype, T> inherited) {
			final T v = shape == null ? null : own.apply(shape);
			if (v != null) {
				return v;
			}
			return type == null ? null : inherited.apply(type);
		}

		/** An attribute the shape elements share, else the shapetype's. */
		private <T> T common(Function<Attrs, Function<Object, T>> which, Function<CTShapetype, T> inherited) {
			final T v = attrs == null ? null : which.apply(attrs).apply(element);
			if (v != null) {
				return v;
			}
			return type == null ? null : inherited.apply(type);
		}

		public String getFillcolor() {
			return common(a -> a.fillcolor, CTShapetype::getFillcolor);
		}

		public String getStrokecolor() {
			return common(a -> a.strokecolor, CTShapetype::getStrokecolor);
		}

		/**
		 * The shape's adjustments merged with the shapetype's, slot by slot. A
		 * handle that names an adjustment and a range keeps it within that range.
		 */
		public Integer[] getAdj() {
			final Integer[] adj = VmlGeometry.adj(VmlGeometry.adj(shape == null ? null : shape.getAdj()),
							type == null ? null : VmlGeometry.adj(type.getAdj()));
			// The handles are the shape's own, else the shapetype's
			CTHandles hs = own(CTHandles.class);
			if (hs == null) {
				hs = inherited(CTHandles.class);
			}
			if (hs == null) {
				return adj;
			}
			for (CTH h : hs.getH()) {
				final String pos = h.getPosition();
				// Polar handles are left alone.
				if (pos == null || h.getPolar() != null) {
					continue;
				}
				final String[] xy = pos.split(",", -1);
				for (int axis = 0; axis < 2 && axis < xy.length; axis++) {
					final String ref = xy[axis].trim();
					final String range = axis == 0 ? h.getXrange() : h.getYrange();
					if (!ref.startsWith("#") || range == null) {
						continue;
					}
					try {
						final int n = Integer.parseInt(ref.substring(1));
						final String[] r = range.split(",");
						final long lo = Math.round(Double.parseDouble(r[0].trim()));
						final long hi = Math.round(Double.parseDouble(r[1].trim()));
						// An empty range constrains nothing.
						if (n < adj.length && adj[n] != null && lo <= hi) {
							adj[n] = (int) Math.max(lo, Math.min(hi, adj[n].intValue()));
						}
					} catch (RuntimeException e) {
						// Malformed markup constrains nothing; the adjustment stands.
					}
				}
			}
			return adj;
		}

		/** The shape's own path, else the shapetype's, whole. */
		public String getPath() {
			final String own = getOwnPath();
			if (own == null && shape != null) {
				if (type == null) {
					return null;
				}
				// The shapetype's attribute first, then its v:path child
				if (type.getPath() != null) {
					return type.getPath();
				}
				final CTPath tp = inherited(CTPath.class);
				return tp == null ? null : tp.getV();
			}
			return own;
		}

		/** The shape's own path: its attribute, else its v:path child. */
		private String getOwnPath() {
			if (shape == null) {
				return null;
			}
			if (shape.getPath() != null) {
				return shape.getPath();
			}
			final CTPath p = own(CTPath.class);
			return p == null ? null : p.getV();
		}

		/** The own formulas, else the shapetype's, whole. */
		public List<String> getFormulas() {
			CTFormulas f = own(CTFormulas.class);
			if (f == null) {
				f = inherited(CTFormulas.class);
			}
			if (f == null) {
				return Collections.emptyList();
			}
			final List<String> out = new ArrayList<>();
			for (CTF eqn : f.getF()) {
				out.add(eqn.getEqn());
			}
			return out;
		}

		/** The shape's own, else the shapetype's. */
		public String getCoordsize() {
			return attribute(CTShape::getCoordsize, CTShapetype::getCoordsize);
		}

		public String getCoordorigin() {
			return attribute(CTShape::getCoordorigin, CTShapetype::getCoordorigin);
		}

		public String getStyle() {
			return attrs == null ? null : attrs.style.apply(element);
		}

		/**
		 * Whether the shape has a v:textpath with text that is on, and a v:path
		 * with textpathok on.
		 */
		public boolean isTextPath() {
			if (!has(CTTextPath.class)) {
				return false;
			}
			final String s = child(CTTextPath.class, CTTextPath::getString);
			return s != null && !s.isEmpty()
							&& isTrue(child(CTTextPath.class, CTTextPath::getOn))
							&& isTrue(child(CTPath.class, CTPath::getTextpathok));
		}

		/** The geometry as resolved; elements other than v:shape go to {@link VmlPresets}. */
		public VmlGeometry.Definition definition() {
			if (kind != Kind.SHAPE) {
				return VmlPresets.definition(this);
			}
			final VmlGeometry.Definition d = new VmlGeometry.Definition()
							.path(getPath()).formulas(getFormulas()).adj(getAdj())
							.coordsize(getCoordsize()).coordorigin(getCoordorigin())
							.textboxrect(child(CTPath.class, CTPath::getTextboxrect))
							.limo(child(CTPath.class, CTPath::getLimo))
							.paint(isFilled(), isStroked(), strokeWeightPt())
							.textPath(isTextPath());
			if (getOwnPath() != null) {
				// An own path is read in the shape's own coordinate space.
				d.coordsize(shape.getCoordsize()).coordorigin(shape.getCoordorigin());
				if (shape.getType() == null) {
					d.defaultCoordsize(1000);
				}
			}
			return d;
		}

		/**
		 * Whether the element has geometry to draw: a v:shape its path, a
		 * v:line an end, a v:polyline points; other shape elements always, an
		 * element of no known kind never.
		 */
		public boolean hasGeometry() {
			switch (kind) {
				case SHAPE:
					final String p = getPath();
					return p != null && !p.trim().isEmpty();
				case LINE:
					return ((CTLine) element).getFrom() != null
									|| ((CTLine) element).getTo() != null;
				case POLYLINE:
					final String pts = ((CTPolyLine) element).getPoints();
					return pts != null && !pts.trim().isEmpty();
				case OTHER:
					return false;
				default:
					return true;
			}
		}

		/** The outlines at the given size, or none with the reason there are none. */
		public ShapeOutlines outlines(double widthPt, double heightPt) {
			if (!hasGeometry()) {
				return ShapeOutlines.none("render.shape.vml_no_geometry", noGeometry());
			}
			return VmlGeometry.outlines(definition(), widthPt, heightPt);
		}

		/** Why the element has no geometry. */
		private String noGeometry() {
			switch (kind) {
				case SHAPE:
					final String t = shape.getType();
					if (t == null) {
						return "a v:shape with no path and no type";
					}
					final String name = typeName(typeNumber(t));
					return "a v:shape of type " + t + (name == null ? "" : " (" + name + ")")
									+ " with no path, whose type names no shapetype in its part nor one"
									+ " of Word's docx4j has";
				case LINE:
					return "a v:line with no from and no to";
				case POLYLINE:
					return "a v:polyline with no points";
				default:
					return "a " + element.getClass().getSimpleName() + ", not a shape";
			}
		}

		/**
		 * Whether the element fills: not a line, not switched off by
		 * {@code @filled}, nor by the {@code on} of its v:fill.
		 */
		public boolean isFilled() {
			if (kind == Kind.LINE || kind == Kind.OTHER) {
				return false;
			}
			final STTrueFalse f = common(a -> a.filled, CTShapetype::getFilled);
			if (f != null && !isTrue(f)) {
				return false;
			}
			final STTrueFalse on = child(CTFill.class, CTFill::getOn);
			return on == null || isTrue(on);
		}

		/**
		 * Whether the element strokes: not switched off by {@code @stroked},
		 * nor by the {@code on} of its v:stroke.
		 */
		public boolean isStroked() {
			if (kind == Kind.OTHER) {
				return false;
			}
			final STTrueFalse s = common(a -> a.stroked, CTShapetype::getStroked);
			if (s != null && !isTrue(s)) {
				return false;
			}
			final STTrueFalse on = child(CTStroke.class, CTStroke::getOn);
			return on == null || isTrue(on);
		}

		/**
		 * The stroke weight in points: the v:stroke's, else the
		 * {@code @strokeweight}, else 0.75.
		 */
		public double strokeWeightPt() {
			String w = child(CTStroke.class, CTStroke::getWeight);
			if (w == null) {
				w = common(a -> a.strokeweight, CTShapetype::getStrokeweight);
			}
			return strokeWeight(w, 0.75);
		}
	}

	/** The first child of the given type. */
	private static <E> E first(List<JAXBElement<?>> children, Class<E> kind) {
		if (children == null) {
			return null;
		}
		for (JAXBElement<?> j : children) {
			final Object u = j.getValue();
			if (kind.isInstance(u)) {
				return kind.cast(u);
			}
		}
		return null;
	}

	/**
	 * Whether a v:imagedata references a picture through any of its
	 * attributes, rather than carrying only cropping or other settings.
	 */
	public static boolean namesPicture(CTImageData d) {
		if (d == null) {
			return false;
		}
		for (String v : new String[] { d.getId(), d.getRelid(), d.getPict(),
						d.getHref(), d.getSrc(), d.getOhref() }) {
			if (v != null && !v.trim().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isTrue(STTrueFalse v) {
		return v == STTrueFalse.T || v == STTrueFalse.TRUE;
	}

	/**
	 * A stroke weight in points. A bare number is taken as EMUs, anything
	 * else as a {@link #length}; {@code dflt} for what can't be read or is
	 * negative.
	 */
	public static double strokeWeight(String s, double dflt) {
		if (s == null) {
			return dflt;
		}
		final String t = s.trim();
		if (t.isEmpty()) {
			return dflt;
		}
		final double pt;
		if (t.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
			try {
				pt = Double.parseDouble(t) / 12700;
			} catch (NumberFormatException e) {
				return dflt;
			}
		} else {
			pt = length(t, Double.NaN);
		}
		return Double.isFinite(pt) && pt >= 0 ? pt : dflt;
	}

	/**
	 * A VML length in points: {@code pt}, {@code in}, {@code cm}, {@code mm},
	 * {@code pc}, {@code px} and {@code emu}, and a bare number as pixels.
	 * Unparseable input is answered with {@code dflt}.
	 */
	public static double length(String s, double dflt) {
		if (s == null) {
			return dflt;
		}
		final String t = s.trim().toLowerCase(Locale.ROOT);
		if (t.isEmpty()) {
			return dflt;
		}
		final double scale;
		final String n;
		if (t.endsWith("pt")) {
			scale = 1;
			n = t.substring(0, t.length() - 2);
		} else if (t.endsWith("in")) {
			scale = 72;
			n = t.substring(0, t.length() - 2);
		} else if (t.endsWith("cm")) {
			scale = 72 / 2.54;
			n = t.substring(0, t.length() - 2);
		} else if (t.endsWith("mm")) {
			scale = 72 / 25.4;
			n = t.substring(0, t.length() - 2);
		} else if (t.endsWith("pc")) {
			scale = 12;
			n = t.substring(0, t.length() - 2);
		} else if (t.endsWith("px")) {
			scale = 72d / 96;
			n = t.substring(0, t.length() - 2);
		} else if (t.endsWith("emu")) {
			scale = 1d / 12700;
			n = t.substring(0, t.length() - 3);
		} else {
			// A bare number is taken as pixels
			scale = 0.75;
			n = t;
		}
		try {
			final double v = Double.parseDouble(n.trim()) * scale;
			return Double.isFinite(v) ? v : dflt;
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
