/*
 * Stand-in renderer, not a real shape drawer: for any shape it is given it draws the shape's
 * box, no more.
 */
package stubs.orgrenderers;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.docx4j.model.color.ThemeColors;
import org.docx4j.model.shapes.ShapeDrawer;
import org.docx4j.model.shapes.ShapeOutlines;
import org.w3c.dom.Document;

public class StandInShapeDrawer implements ShapeDrawer {

	/** EMU in a point. */
	private static final double EMU_PER_PT = 12700;

	@Override
	public Drawing draw(Object graphic, ThemeColors theme, long cx, long cy, Function<String, BufferedImage> pictures) {
		final double w = cx / EMU_PER_PT, h = cy / EMU_PER_PT;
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
}
