/*
 * The service interface for an optional drawing backend. Callers obtain an implementation through
 * getDrawer, which runs the ServiceLoader lookup once and caches the result in Holder, or through
 * setDrawer. Each draw method returns a result object (Drawing, PictureDrawing or WordArtDrawing)
 * that carries an SVG document, bounds and a list of problems. The defaults return null, meaning
 * nothing is drawn, except drawDiagram, which throws, and the part-taking draw, which forwards to
 * the five-argument one.
 */
package org.docx4j.model.shapes;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

import org.docx4j.model.color.ThemeColors;
import org.docx4j.model.diagram.DiagramRef;
import org.docx4j.model.images.PictureCrop;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.vml.CTGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Draws shapes. Implementations are found with {@link ServiceLoader}, so
 * that drawing stays an optional dependency.
 *
 * <p>
 * {@link #getDrawer()} fails soft: without a drawer it returns {@code null}
 * and shapes aren't drawn.
 */
public interface ShapeDrawer {

	/**
	 * A shape, drawn at {@code cx} by {@code cy}.
	 *
	 * <p>
	 * {@code pictures} resolves a relationship ID to image data.
	 */
	Drawing draw(Object graphic, ThemeColors theme, long cx, long cy, Function<String, BufferedImage> pictures);

	/**
	 * {@link #draw}, with the {@link Part} the graphic came from; by default
	 * the part is ignored.
	 */
	default Drawing draw(Object graphic, Part part, ThemeColors theme, long cx, long cy,
			Function<String, BufferedImage> pictures) {
		// Forwarding without the part means an implementation only has to supply the five-argument
		// draw.
		return draw(graphic, theme, cx, cy, pictures);
	}

	/**
	 * A picture's clip, outline and effects, or {@code null} when this drawer
	 * doesn't draw it.
	 */
	default PictureDrawing drawPicture(Object spPr, ThemeColors theme, double wBbox, double hBbox,
			BufferedImage picture, PictureCrop crop, double maxPixelsPerPoint, List<String> problems) {
		return null;
	}

	/**
	 * A SmartArt diagram. By default unsupported.
	 */
	default Drawing drawDiagram(DiagramRef ref, ThemeColors theme) {
		// Unlike the other defaults, this throws instead of returning null, so a drawer that
		// doesn't override it surfaces as an UnsupportedOperationException.
		throw new UnsupportedOperationException("this ShapeDrawer doesn't draw SmartArt");
	}

	/**
	 * A DrawingML WordArt's text, or {@code null} when it isn't drawn.
	 */
	default WordArtDrawing drawWordArt(WordArtText get, Part part, ThemeColors theme, long cx, long cy,
			Function<String, BufferedImage> pictures) {
		return null;
	}

	/**
	 * A VML WordArt's text on top of its outlines, or {@code null} when it
	 * isn't drawn.
	 */
	default WordArtDrawing drawVmlWordArt(WordArtText wordArt, ShapeOutlines outlines,
			Part part, ThemeColors theme, double width, double height,
			double rotation, boolean flipH, boolean flipV, boolean allowOverflow) {
		return null;
	}

	/**
	 * A VML shape, or {@code null} if it draws nothing.
	 */
	default Drawing drawVml(VmlShapes.Resolved shape, ThemeColors theme, double width, double height,
			double rotation, boolean flipH, boolean flipV, Function<String, BufferedImage> pictures) {
		return null;
	}

	/**
	 * A VML group, or {@code null} if it draws nothing.
	 */
	default Drawing drawVmlGroup(CTGroup group, Object root, Map<Object, VmlShapes.Index> frame,
			ThemeColors resolver, double width, double height, double rotation, boolean flipH, boolean flipV,
			Function<String, BufferedImage> pictures) {
		return null;
	}

	/**
	 * A VML horizontal rule, or {@code null} when there is nothing to draw.
	 */
	default Drawing drawVmlRule(VmlShapes.Resolved shape, ThemeColors theme, double width, double height,
			boolean bordered) {
		return null;
	}

	/**
	 * A VML frame around a picture, or {@code null} when there is nothing to
	 * draw.
	 */
	default Drawing drawVmlFrame(VmlShapes.Resolved frame, ThemeColors theme, double width, double height) {
		return null;
	}

	/**
	 * A WordArt's drawing.
	 */
	interface WordArtDrawing {

		Document toSvg();

		/** The glyphs' bounding box. */
		Rectangle2D getBounds();

		double getWidth();

		double getHeight();

		List<String> getProblems();

		/** The text that was drawn. */
		String getText();
	}

	/**
	 * A picture, as its layers.
	 */
	interface PictureDrawing {

		/** The clip path over the image, or {@code null} when none is needed. */
		Shape getClip();

		Document getBehind();

		Document getLine();

		List<EffectPicture> getEffects();

		/** The shadow, or {@code null}. */
		default Document getShadow() {
			return null;
		}

		/**
		 * Whether there is nothing to draw but the picture itself.
		 */
		default boolean isPlain() {
			// The && chain stops at the first layer present; getEffects must not return null,
			// since isEmpty is called on its result.
			return getClip() == null && getBehind() == null && getLine() == null
					&& getShadow() == null && getEffects().isEmpty();
		}
	}

	/**
	 * Where an {@link EffectPicture} goes relative to the picture.
	 */
	enum EffectLayer {
		UNDER,
		OVER,
		REPLACE
	}

	/**
	 * An effect, rendered to pixels.
	 */
	interface EffectPicture {

		BufferedImage getImage();

		Rectangle2D getPlace();

		EffectLayer getLayer();

		String getEffect();
	}

	/**
	 * A shape's drawing.
	 */
	interface Drawing {

		Document toSvg();

		Rectangle2D getBounds();

		boolean isEmpty();

		List<String> getProblems();

		ShapeOutlines getOutlines();

		/** A group's leaves, individually. */
		List<Child> getChildren();
	}

	/**
	 * One leaf of a group {@link ShapeDrawer.Drawing}: its own shape and the
	 * box it is drawn into, with its rotation and flips.
	 */
	interface Child {

		Object getChild();

		Rectangle2D getBox();

		ShapeOutlines getOutlines();

		/**
		 * With these defaults, a child that supplies only its box is drawn unrotated and
		 * unflipped.
		 */
		default double getRotation() {
			return 0;
		}

		default boolean isFlipH() {
			return false;
		}

		default boolean isFlipV() {
			return false;
		}
	}

	/**
	 * The drawer, looked up once. A throwing {@code ServiceLoader} is treated
	 * like an absent drawer.
	 */
	final class Holder {
		/**
		 * The mutable state lives in a nested class because fields declared directly in an
		 * interface are implicitly public static final.
		 */
		private Holder() {
		}

		static final Logger log= LoggerFactory.getLogger(ShapeDrawer.class);

		/**
		 * The drawer is always written before resolved, and resolved is volatile, so a thread that
		 * sees resolved as true also sees the drawer that was stored.
		 */
		static volatile ShapeDrawer drawer;
		static volatile boolean resolved;
	}

	/**
	 * The drawer found through {@link ServiceLoader}, first with the context
	 * class loader and then with this interface's, or {@code null} when there
	 * is none.
	 */
	static ShapeDrawer getDrawer() {
		// Double-checked locking: the volatile flag is read without the lock, and read again under
		// it so only one thread runs the lookup.
		if (!Holder.resolved) {
			synchronized (Holder.class) {
				if (!Holder.resolved) {
					ShapeDrawer found= null;
					try {
						// ServiceLoader.load(Class) uses the thread's context class loader; this
						// interface's own loader is tried only when that finds nothing.
						Iterator<ShapeDrawer> it = ServiceLoader.load(ShapeDrawer.class).iterator();
						if (!it.hasNext()) {
							it= ServiceLoader.load(ShapeDrawer.class, ShapeDrawer.class.getClassLoader()).iterator();
						}
						if (it.hasNext()) {
							found= it.next();
						}
						// Only the first provider is used; any further provider is ignored, and
						// the warning names the one that was chosen.
						if (it.hasNext()) {
							Holder.log.warn("More than one ShapeDrawer on the classpath; using "
									+ found.getClass().getName());
						}
					} catch (Throwable t) {
						Holder.log.warn("No ShapeDrawer: " + t);
					}
					if (found == null) {
						Holder.log.debug("No ShapeDrawer on the classpath; shapes aren't drawn in HTML (add docx4j-chart-render).");
					}
					Holder.drawer= found;
					Holder.resolved= true;
				}
			}
		}
		return Holder.drawer;
	}

	/**
	 * Direct registration, in place of the {@link ServiceLoader} lookup.
	 */
	static void setDrawer(ShapeDrawer d) {
		// Marking the drawer as resolved stops a later getDrawer from running the lookup and
		// overwriting it; passing null turns drawing off, and a call made after the lookup
		// replaces its result.
		synchronized (Holder.class) {
			Holder.drawer= d;
			Holder.resolved= true;
		}
	}
}
