/*
 * Stand-in renderer, not a real shape drawer: for any shape, picture, diagram, group or rule it
 * is given it draws the box it is given, and for WordArt that box with the WordArt's text, no
 * more.
 */
package stubs.orgrenderers;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.docx4j.model.color.ThemeColors;
import org.docx4j.model.diagram.DiagramRef;
import org.docx4j.model.images.PictureCrop;
import org.docx4j.model.shapes.ShapeDrawer;
import org.docx4j.model.shapes.ShapeOutlines;
import org.docx4j.model.shapes.VmlShapes;
import org.docx4j.model.shapes.WordArtText;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.vml.CTGroup;
import org.w3c.dom.Document;

public class StandInShapeDrawer implements ShapeDrawer {

	/** EMU in a point. */
	private static final double EMU_PER_PT = 12700;

	@Override
	public Drawing draw(Object graphic, ThemeColors theme, long cx, long cy, Function<String, BufferedImage> pictures) {
		// Only cx and cy are used. They are converted from EMU at 12700 per point, so 914400 EMU
		// gives a 72-point box. The graphic, theme and pictures never change the output.
		return box(cx / EMU_PER_PT, cy / EMU_PER_PT);
	}

	@Override
	public PictureDrawing drawPicture(Object spPr, ThemeColors theme, double wBbox, double hBbox,
			BufferedImage picture, PictureCrop crop, double maxPixelsPerPoint, List<String> problems) {
		// The picture, crop and shape properties are ignored: there is no clip, no behind layer
		// and no effects, and the line layer holds only the frame of the bounding box.
		return new PictureDrawing() {
			@Override
			public Shape getClip() {
				return null;
			}

			@Override
			public Document getBehind() {
				return null;
			}

			@Override
			public Document getLine() {
				return box(wBbox, hBbox).toSvg();
			}

			@Override
			public List<EffectPicture> getEffects() {
				return Collections.emptyList();
			}
		};
	}

	@Override
	public Drawing drawDiagram(DiagramRef ref, ThemeColors theme) {
		return box(ref.getWidth() / EMU_PER_PT, ref.getHeight() / EMU_PER_PT);
	}

	@Override
	public WordArtDrawing drawWordArt(WordArtText wordArt, Part part, ThemeColors theme, long cx, long cy,
			Function<String, BufferedImage> pictures) {
		return wordArt(wordArt, cx / EMU_PER_PT, cy / EMU_PER_PT);
	}

	@Override
	public WordArtDrawing drawVmlWordArt(WordArtText wordArt, ShapeOutlines outlines, Part part, ThemeColors theme,
			double width, double height, double rotation, boolean flipH, boolean flipV, boolean allowOverflow) {
		return wordArt(wordArt, width, height);
	}

	@Override
	public Drawing drawVml(VmlShapes.Resolved shape, ThemeColors theme, double width, double height,
			double rotation, boolean flipH, boolean flipV, Function<String, BufferedImage> pictures) {
		return box(width, height);
	}

	@Override
	public Drawing drawVmlGroup(CTGroup group, Object root, Map<Object, VmlShapes.Index> frame,
			ThemeColors resolver, double width, double height, double rotation, boolean flipH, boolean flipV,
			Function<String, BufferedImage> pictures) {
		return box(width, height);
	}

	@Override
	public Drawing drawVmlRule(VmlShapes.Resolved shape, ThemeColors theme, double width, double height,
			boolean bordered) {
		return box(width, height);
	}

	@Override
	public Drawing drawVmlFrame(VmlShapes.Resolved frame, ThemeColors theme, double width, double height) {
		return box(width, height);
	}

	/** The box of the size in points. */
	private static Drawing box(double w, double h) {
		return new Drawing() {
			@Override
			public Document toSvg() {
				return StandInSvg.svg(w, h, null, Collections.<double[]>emptyList());
			}

			@Override
			public Rectangle2D getBounds() {
				return new Rectangle2D.Double(0, 0, w, h);
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public List<String> getProblems() {
				return Collections.emptyList();
			}

			@Override
			public ShapeOutlines getOutlines() {
				return null;
			}

			@Override
			public List<Child> getChildren() {
				return Collections.emptyList();
			}
		};
	}

	/** The box of the size in points, the WordArt's text as its title. */
	private static WordArtDrawing wordArt(WordArtText art, double w, double h) {
		final StringBuilder b = new StringBuilder();
		for (WordArtText.Paragraph p : art.getParagraphs()) {
			if (b.length() > 0) b.append(' ');
			for (WordArtText.Run r : p.getRuns()) {
				if (r.getText() != null) b.append(r.getText());
			}
		}
		final String text = b.toString();
		return new WordArtDrawing() {
			@Override
			public Document toSvg() {
				return StandInSvg.svg(w, h, text, Collections.<double[]>emptyList());
			}

			@Override
			public Rectangle2D getBounds() {
				return new Rectangle2D.Double(0, 0, w, h);
			}

			@Override
			public double getWidth() {
				return w;
			}

			@Override
			public double getHeight() {
				return h;
			}

			@Override
			public List<String> getProblems() {
				return Collections.emptyList();
			}

			@Override
			public String getText() {
				return text;
			}
		};
	}
}
